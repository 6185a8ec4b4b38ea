/*
 * Shows one button in the enclosing row that opens the test dialog.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Button

/**
 * Demonstrates showing ToolBox UI dialog
 */
@Composable
internal fun RowScope.ShowTestDialogButton(viewmodel: KitchenSinkViewModel) {
    Button(text = "Show test dialog") {
        // The click only delegates to the view model, which does all the work.
        viewmodel.showTestDialog()
    }
}
