/*
 * Draws the label for the automatic app update setting, with translated context help about the
 * restricted status, and adds the locked-setting text only when the state marks the setting as
 * locked.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.TextWithContextHelp

/**
 * The lock flag is read from this state object on every composition, so the label follows whatever
 * state instance it was built with.
 */
internal class UpdateAutomaticallyLabelSlot(
    private val i18n: I18n,
    private val state: SettingsViewState.Appearance
) {
    @Composable
    operator fun invoke(labelModifier: Modifier) {
        // The lock content is passed only while the setting is locked and is null otherwise.
        TextWithContextHelp(
            i18n.tr("Update {{appName}} automatically", "appName" to "Toolbox App"),
            null,
            i18n.tr("More on the restricted status"),
            labelModifier,
            null,
            if (state.updateAppAutomatically.isLocked) { { LockedSettingText() } } else null,
        )
    }
}
