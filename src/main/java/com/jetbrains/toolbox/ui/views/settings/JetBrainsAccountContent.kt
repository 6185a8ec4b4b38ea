/*
 * Draws the JetBrains account card from the accounts view state passed at construction, and draws
 * nothing when that account is null. The card receives the accounts model for its actions. A
 * modifier tied to the account form field lets the card be highlighted, and a separator follows it
 * in the same vertical layout.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.views.settings.components.AccountCard
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.animations.highlightable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Renders JetBrains account card in settings zebra.
 */
internal class JetBrainsAccountContent(
  private val accountsState: SettingsViewState.Accounts,
  private val accountsModel: SettingsViewModel.Accounts,
) {

  @Composable
  operator fun invoke(fadeInOut: AnimatedVisibilityScope) {
    accountsState.jetBrainsAccount?.let { jetBrainsAccount ->
      VerticalZebra(1.5.unit) {
        AccountCard(
          jetBrainsAccount,
          accountsModel,
          cardModifier = Modifier.highlightable(FormFields.Account),
        )

        AccountSeparator()
      }
    }
  }
}
