/*
 * Draws the enterprise section from a shared state holder rather than live view state, so the
 * section keeps its last value after the live enterprise state turns null. Reading the holder
 * during composition recomposes the section on each new value, and a null value draws nothing. A
 * saved flag links either card's leave button to a confirmation dialog whose confirm calls the
 * accounts model.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseCompanyCard
import com.jetbrains.toolbox.ui.views.settings.components.LeavingEnterpriseDialog
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Renders enterprise account section in settings zebra.
 */
internal class EnterpriseZebraContent(
  private val stateCopy: MutableState<SettingsViewState.Enterprise?>,
  private val accountsModel: SettingsViewModel.Accounts,
) {

  @Composable
  operator fun invoke(fadeInOut: AnimatedVisibilityScope) {
    stateCopy.value?.let { enterprise ->
      VerticalZebra(1.5.unit) {
        // rememberSaveable keeps an open dialog open across state restoration; it starts closed.
        var showLeaveDialog by rememberSaveable { mutableStateOf(false) }

        // With an account the account card is shown, otherwise the company card.
        if (enterprise.account != null) {
          EnterpriseAccountCard(state = enterprise, onLeaveClick = { showLeaveDialog = true })
        }
        else {
          EnterpriseCompanyCard(state = enterprise, onLeaveClick = { showLeaveDialog = true })
        }

        if (showLeaveDialog) {
          LeavingEnterpriseDialog(
            onPrimaryAction = accountsModel::leaveEnterprise,
            onDismissAction = { showLeaveDialog = false },
          )
        }

        AccountSeparator()
      }
    }
  }
}
