/*
 * Immutable state of the Toolbox update dialog: its texts, an optional notice and action flags.
 */
package com.jetbrains.toolbox.viewmodel

data class ToolboxVersionUpdateDialogState(
  val title : String,
  val text : String,
  val notice : String?,
  val actionsEnabled: Boolean,
  val hasUpdateAction: Boolean,
  val hasPostponeAction: Boolean
) {
  /**
   * Recomputed on each read; false only when both action flags are false.
   */
  val hasActions: Boolean
    get() = hasUpdateAction || hasPostponeAction
}
