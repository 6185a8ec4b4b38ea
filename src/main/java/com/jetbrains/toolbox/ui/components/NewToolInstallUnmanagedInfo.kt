package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.FusEnums

/**
 * @param toolId id of the tool that will be installed as unmanaged.
 * @param toolName name of the tool that will be installed as unmanaged.
 * @param stableVersionName name of the stable version of the tool that will be installed.
 * @param latestBuildNumber latest build number of the tool that will be installed.
 * @param eventGenerator [FusEnums.UIGenerator] that represents the UI origin where the tool was
 * installed from.
 */
data class NewToolInstallUnmanagedInfo(
  private val toolId: ApplicationType,
  private val toolName: String,
  val stableVersionName: String,
  val latestBuildNumber: BuildNumber,
  private val eventGenerator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE,
)
