/*
 * On uninstall, this removes the ProgID registration and extension entries for tools that declare
 * file-association support. Other tools get NotSupported.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.tinylog.kotlin.Logger

class WindowsAssociationsUninstallHandler(
	private val windowsAssociations: WindowsAssociations
) : ToolUninstallHandler {
	override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
		// Tools without fileAssociationsSupport return NotSupported before any registry access.
		val fileAssociationsSupport = toolInstance.tool.fileAssociationsSupport ?: return UninstallResult.NotSupported
		val progId = toolInstance.channel.getWindowsProgIdChannelExtension()?.value
		if (progId == null) {
			Logger.warn(
				"Can't find windowsProgIdChannelExtension, it should be already generated, skipping file associations deregistering"
			)
		} else {
			windowsAssociations.deregisterAppAndAssociations(
				progId = progId,
				installDirForLogging = toolInstance.channel.installationDirectory,
				existingFileExtensions = fileAssociationsSupport.extensionsWithoutDot,
				extensionsFromFeed = ::emptySet
			)
		}

		// Success is returned even when the ProgID was missing and nothing was removed.
		return UninstallResult.Success
	}
}
