/*
 * Publishes the current version-update dialog as a StateFlow whose value may be null.
 */
package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.StateFlow

interface ToolboxVersionUpdateDialogProvider {
  val dialog: StateFlow<ToolboxVersionUpdateDialog?>
}
