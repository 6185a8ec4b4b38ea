package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.resharper.model.getReSharperExtension
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Installs ReSharper Tools and stores their extension data on the installed tool.
 */
@VisibleForTesting
internal class ReSharperToolInstaller(private val reSharperInstaller: ReSharperInstaller) : ToolInstaller {
    override suspend fun install(
        installedTool: InstalledTool,
        channelState: ChannelState.Installing
    ): InstalledTool {
        val reSharperData = channelState.build.build.reSharperData ?: return installedTool

        Logger.info(
            "Installing ReSharper Tools ${installedTool.versionName} (${installedTool.buildNumber})"
        )
        val installedToolExtension = installedTool.getReSharperExtension()
        // On a first install there is no earlier extension, so the hive and active build start as
        // null.
        val reSharperToolExtension = ReSharperToolExtension(
            installedToolExtension?.hive,
            installedToolExtension?.activeBuild,
            reSharperData.firstInstallArgs,
            reSharperData.subsequentInstallArgs,
            reSharperData.uninstallArgs,
            reSharperData.wizardArgs
        )
        val tool = createReSharperTool(
            reSharperToolExtension,
            installedTool,
            channelState.channel.installationDirectory
        )
        reSharperInstaller.install(tool)
        // Read after install from the same tool, then stored as the default launch arguments of
        // the returned copy.
        val wizardArguments = reSharperInstaller.getWizardArguments(tool)
        val installedToolWithWizardArgs = installedTool.copy(launchArgumentsDefault = wizardArguments)
        val currentExtensions = installedToolWithWizardArgs.extensions
        return if (currentExtensions.any { it is ReSharperToolExtension }) {
            installedToolWithWizardArgs.copy(
                extensions = currentExtensions.map {
                    if (it is ReSharperToolExtension) reSharperToolExtension else it
                }
            )
        } else {
            installedToolWithWizardArgs.copy(
                extensions = currentExtensions + reSharperToolExtension
            )
        }
    }
}
