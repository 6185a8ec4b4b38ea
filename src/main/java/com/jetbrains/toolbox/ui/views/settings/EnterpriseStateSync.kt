package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

/**
 * Syncs enterprise zebra state copy from view state.
 */
internal suspend fun syncEnterpriseState(
  accountsState: SettingsViewState.Accounts,
  stateCopy: MutableState<SettingsViewState.Enterprise?>,
) {
  // Take the first available enterprise state.
  if (stateCopy.value == null && accountsState.enterprise != null) {
    // Fills the copy only if it is empty.
    stateCopy.value = accountsState.enterprise
  }

  // Always refresh the copy while an enterprise state is available.
  if (accountsState.enterprise != null) {
    // When the live enterprise state turns null, the copy keeps its last value.
    stateCopy.value = accountsState.enterprise
  }
}
