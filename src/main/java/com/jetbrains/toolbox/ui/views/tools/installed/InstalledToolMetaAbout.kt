/*
 * Shows the about block of an installed tool only when the view state carries about data, and
 * hands it the view model's about and release-notes openers as its first and second actions.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ui.views.tools.installed.components.AboutTool
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState

/**
 * About tool view
 */
class InstalledToolMetaAbout(
    private val viewState: InstalledToolMetaViewState,
    private val viewModel: InstalledToolMetaViewModel,
) {
    @Composable
    operator fun invoke() {
        val state = viewState.about
        if (state != null) {
            // Keyed on viewModel, remember keeps the same function reference across
            // recompositions, so AboutTool gets new callbacks only when a different view model
            // arrives.
            val onFirstAction = remember(viewModel) { viewModel::openAbout }
            val onSecondAction = remember(viewModel) { viewModel::openReleaseNotes }
            AboutTool(
                state,
                onFirstAction,
                onSecondAction
            )
        }
    }
}
