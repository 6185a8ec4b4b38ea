/*
 * Shows one button in the enclosing row that opens the basic test popup.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Button

/**
 * Demonstrates showing ToolBox UI Popup
 */
@Composable
internal fun RowScope.ShowTestPopupButton(viewmodel: KitchenSinkViewModel) {
    Button(text = "Show test popup") {
        // The click only delegates to the view model's showBasicPopup.
        viewmodel.showBasicPopup()
    }
}
