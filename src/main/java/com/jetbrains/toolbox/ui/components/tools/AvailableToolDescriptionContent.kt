/*
 * Shows an available tool's description as secondary text. It is packaged as a no-argument
 * composable.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.SecondaryText

internal class AvailableToolDescriptionContent(
    private val availableTool: AvailableToolViewState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SecondaryText(
            text = availableTool.description
        )
    }
}
