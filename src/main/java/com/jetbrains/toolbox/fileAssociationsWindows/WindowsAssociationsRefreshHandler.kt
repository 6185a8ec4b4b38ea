/*
 * On every tool refresh, this makes sure the tool's Windows ProgID registration and file
 * associations match the current settings and the file-association support the tool declares. It
 * then returns the tool instance unchanged.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class WindowsAssociationsRefreshHandler(
    private val windowsAssociations: WindowsAssociations,
    private val settings: StateFlow<SelfSettings>,
) : OsIntegration, ToolRefreshHandler {
	override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
		// The ProgID comes from a channel extension; when it is absent, only a warning is logged.
		val progId = toolInstance.channel.getWindowsProgIdChannelExtension()?.value
		val baseExePath = toolInstance.launchCommand

		if (progId == null) {
			Logger.warn(
				"Can't find windowsProgIdChannelExtension, it should be already generated, skipping file associations ensuring"
			)
		} else {
			// Offering the tool under Open With depends on whether it declares
			// fileAssociationsSupport; the feed contributes no extensions, and the trailing lambda
			// returns false.
			windowsAssociations.ensureAppAndAssociationsRegistered(
				createFileAssociationsFromSettings = settings.value.tools.createFileAssociations,
				progId = progId,
				command = baseExePath,
				installDir = toolInstance.channel.installationDirectory,
				existingAddToOpenWith = toolInstance.tool.fileAssociationsSupport != null,
				existingFileExtensions = toolInstance.tool.fileAssociationsSupport?.extensionsWithoutDot,
				argsForOpenWith = toolInstance.tool.fileAssociationsSupport?.nonStandardArgsForFileOpening,
				friendlyAppName = displayNameWithVersion(toolInstance.channel, toolInstance.tool),
				extensionsFromFeed = ::emptySet
			) { false }
		}

		return toolInstance
	}
}
