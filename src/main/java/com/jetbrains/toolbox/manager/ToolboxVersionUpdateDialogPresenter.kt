/*
 * Presents a given version-update dialog or hides the one currently presented.
 */
package com.jetbrains.toolbox.manager

interface ToolboxVersionUpdateDialogPresenter {
  fun presentDialog(dialog: ToolboxVersionUpdateDialog)

  fun hideDialog()
}
