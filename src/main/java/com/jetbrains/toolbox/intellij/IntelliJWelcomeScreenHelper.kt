/*
 * Opens IntelliJ welcome-screen dialogs by launching the tool's channel with a "showDialog"
 * argument followed by a dialog name. isApplicable limits this to tools that carry an IntelliJ
 * extension and whose build number reaches a fixed cutoff.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper.WelcomeScreenDialog
import com.jetbrains.toolbox.tools.model.InstalledTool

class IntelliJWelcomeScreenHelper(private val launcher: ToolLauncher) : ToolWelcomeScreenHelper {

    /**
     * Builds below this number are not applicable, and builds equal to it are.
     */
    private val buildsWithWelcomeScreenVersionCutoff = BuildNumber("241.13181")

    override fun isApplicable(tool: InstalledTool): Boolean {
        val extension = tool.intellijExtension
        return extension != null && tool.buildNumber >= buildsWithWelcomeScreenVersionCutoff
    }

    override suspend fun showWelcomeScreenDialog(channel: String, dialog: WelcomeScreenDialog) {
        // Waits on the launch result before returning; for example, Plugins is passed as the
        // arguments showDialog, plugins.
        launcher.launchTool(ChannelId(channel), launchArguments = listOf("showDialog", getDialogName(dialog))).await()
    }

    private fun getDialogName(dialog: WelcomeScreenDialog): String {
        return when (dialog) {
            WelcomeScreenDialog.NewProject -> "newProject"
            WelcomeScreenDialog.OpenProject -> "openProject"
            WelcomeScreenDialog.VcsCheckout -> "vcsCheckout"
            WelcomeScreenDialog.Settings -> "settings"
            WelcomeScreenDialog.Plugins -> "plugins"
        }
    }
}
