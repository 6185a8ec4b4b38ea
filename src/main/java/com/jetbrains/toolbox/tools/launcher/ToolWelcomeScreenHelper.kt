/*
 * Declares a hook that decides whether a tool supports welcome-screen dialogs and then opens one
 * of the listed dialogs for a channel.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.tools.model.InstalledTool

interface ToolWelcomeScreenHelper {
  fun isApplicable(tool: InstalledTool): Boolean

  suspend fun showWelcomeScreenDialog(channel: String, dialog: WelcomeScreenDialog)

  enum class WelcomeScreenDialog {
    NewProject, OpenProject, VcsCheckout, Settings, Plugins
  }

  companion object {
    /**
     * No-op fallback that rejects every tool and does nothing when asked to show a dialog.
     */
    val nullHelper = object : ToolWelcomeScreenHelper {
      override fun isApplicable(tool: InstalledTool): Boolean {
        return false
      }

      override suspend fun showWelcomeScreenDialog(channel: String, dialog: WelcomeScreenDialog) {
      }
    }
  }
}
