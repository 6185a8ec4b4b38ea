@file:JvmName("InstalledReSharperToolsProviderImplKt")

package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.feed.ReSharperData
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.tools.model.InstalledTool

import okio.Path

/**
 * installerDirectory is stored as installationDirectory, and companionToolExtension is always null
 * here.
 */
fun createReSharperTool(reSharperToolExtension: ReSharperToolExtension, installedTool: InstalledTool, installerDirectory: Path): ReSharperTool =
  ReSharperTool(
    applicationType = installedTool.toolId,
    build = installedTool.buildNumber,
    installerDirectory = installerDirectory,
    installerArgs = with(reSharperToolExtension) {
      ReSharperData(firstInstallArgs, subsequentInstallArgs, uninstallArgs, wizardArgs)
    },
    extension = reSharperToolExtension,
  )
