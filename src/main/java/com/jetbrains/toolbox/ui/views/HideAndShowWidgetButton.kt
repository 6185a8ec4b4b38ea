/*
 * Shows one labelled button in the enclosing row, and a click only calls the view model's
 * hideAndShowWidget with no local state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Button

/**
 * Demonstrates hiding and showing the widget
 */
@Composable
internal fun RowScope.HideAndShowWidgetButton(viewmodel: KitchenSinkViewModel) {
    Button(text = "Hide and Show Widget") {
        viewmodel.hideAndShowWidget()
    }
}
