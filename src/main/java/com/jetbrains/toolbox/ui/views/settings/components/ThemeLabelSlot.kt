/*
 * Renders the translated "Theme:" label as row content, looking up the text through the I18n
 * supplied at construction on each composition.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.i18n.gettext.I18n

import org.jetbrains.crystal.Label

internal class ThemeLabelSlot(
    private val i18n: I18n
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Label(i18n.tr("Theme:"))
    }
}
