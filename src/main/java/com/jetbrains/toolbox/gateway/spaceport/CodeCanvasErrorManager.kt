/*
 * Shows error snackbars only while the provider is visible. showError reads the current value of
 * the visibility state flow and, if the provider is visible, asks the Toolbox UI for a snackbar
 * with a localized Dismiss label. The companion constants supply the snackbar ids.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.api.ui.ToolboxUi
import kotlinx.coroutines.flow.StateFlow

class CodeCanvasErrorManager(
  private val toolboxUi: ToolboxUi,
  private val visibilityState: StateFlow<ProviderVisibilityState>,
  private val i18n: LocalizableStringFactory,
) {
  companion object {
    /**
     * id to be used in [showError] method
     */
    const val ENVS_LOAD_FAILED = "envs-load-fail"
    const val TEMPLATES_LOAD_FAILED = "templates-load-fail"
    const val CREATE_ENV_FAILED = "create-failed"
    const val CREATE_PARAMETER_FAILED = "create-parameter-failed"
    const val PARAMETERS_LOAD_FAILED = "parameters-load-failed"
    const val BRANCHES_LOAD_FAILED = "branches-load-failed"
    const val RENAME_FAILED = "env-rename-failed"
  }

  /**
   * Shows an error in UI, only while the provider is visible.
   */
  suspend fun showError(id: String, title: LocalizableString, message: LocalizableString) {
    // Only the current value is read, so an error raised while the provider is hidden is dropped,
    // not queued for later.
    if (visibilityState.value.providerVisible) {
      toolboxUi.showSnackbar(id, title, message, i18n.ptrl("Dismiss"))
    }
  }
}
