/*
 * Lays out the zoom setting field as a HorizontalZebra given 1.unit, holding a zoom select that
 * shares this slot's translations, state and model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

internal class ZoomFieldSlot(
    private val i18n: I18n,
    private val state: SettingsViewState.Appearance,
    private val model: SettingsViewModel.Appearance,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        HorizontalZebra(1.unit) {
            // A fresh ZoomSelectSlot is built on every composition and invoked with the zebra's
            // receiver as its row scope.
            ZoomSelectSlot(i18n, state, model)(this)
        }
    }
}
