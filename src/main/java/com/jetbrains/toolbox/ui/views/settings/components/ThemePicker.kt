package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.settings.Theme
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem

/** The theme choice: System, Light or Dark, each named by themeName. */
@Composable
internal fun ThemePicker(theme: Theme, themeSetter: (Theme) -> Unit, themeName: (Theme) -> String) {
    Select(Theme.entries.map { SelectItem(themeName(it), it) }, theme, onSelectedChange = themeSetter)
}
