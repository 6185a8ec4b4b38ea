/*
 * Renders a Compose screen that lists leftover IDE directories taken from the view model's state
 * flow, with a per-tool delete dialog and a delete-all dialog. The collected state supplies the
 * tool list and file manager name, and remembered mutable states record which confirmation dialog
 * is open. Confirming a dialog calls the model's clean method with the dialog's generator passed
 * through toFusUIGenerator, then resets that dialog's state so it closes.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.layout.ScrollableColumn
import org.tinylog.kotlin.Logger

@Composable
fun LeftoverIDEDirectories(model: LeftoverIDEDirectoriesViewModel) {
    val i18n = LocalI18n.current
    // Until the flow emits, viewState is null, so tools is empty and fileManagerName is null.
    val viewState by model.state.collectAsState(null)
    val tools = viewState?.tools ?: emptyList()
    val fileManagerName = viewState?.fileManagerName

    // A non-null value opens the single-tool dialog for that entry; the same state object is
    // handed to directoriesListContent below.
    var confirmDeleteState = remember {
        mutableStateOf<LeftoverIDEDirectoriesViewState.ToolWithInfo?>(
            null
        )
    }
    var confirmDeleteAllState = remember { mutableStateOf(false) }

    // Seeded from the list at first composition and then only changed by the LaunchedEffect keyed
    // on tools.isNotEmpty().
    val footerAnimationResultState = remember { mutableStateOf(tools.isNotEmpty()) }

    // Keyed on both inputs, so it is recomputed when either changes. When the last tool
    // disappears, this flag stays false until the effect sets the footer state to false, so
    // NoContent appears one recomposition later. With no tools on the first composition, both
    // inputs give true and NoContent shows at once.
    val noDirectoriesVisibleState = remember(tools.isEmpty(), footerAnimationResultState.value) {
        mutableStateOf(tools.isEmpty() && (footerAnimationResultState.value != true))
    }

    IslandView(
        title = ViewTitle(trl("Leftover Directories")),
        footer = if (tools.isNotEmpty()) { {
            Button(i18n.tr("Delete all directories…"), primary = true) {
                Logger.debug("Asking to confirm the deletion of all leftover IDE directories")
                confirmDeleteAllState.value = true
            }
        } } else null) {
        // Runs again each time the list switches between empty and non-empty.
        LaunchedEffect(tools.isNotEmpty()) { footerAnimationResultState.value = tools.isNotEmpty() }
        if (noDirectoriesVisibleState.value) {
            NoContent(i18n.tr("No directories found"))
        } else {

            confirmDeleteState.value?.let { toolWithInfo ->
                val tool = toolWithInfo.tool
                Dialog(
                    i18n.tr("Delete"),
                    { generator ->
                        Logger.info("Deleting leftover IDE directories ${toolWithInfo.paths.joinToString(", ")}")
                        // The state is cleared only after the clean call is issued, so the dialog
                        // closes right after confirmation.
                        model.cleanLeftoverDirectories(tool, generator.toFusUIGenerator())
                        confirmDeleteState.value = null
                    },
                    dismissButton = i18n.tr("Cancel"),
                    onDismissAction =  {
                        Logger.debug("Canceled deletion of leftover IDE directories for ${tool.fullName}")
                        confirmDeleteState.value = null
                    },

                    ) {
                    singleDirectoriesDialogContent(i18n, toolWithInfo, tool)
                }
            }

            if (confirmDeleteAllState.value) {
                Dialog(
                    i18n.tr("Delete"),
                    { generator ->
                        Logger.info(
                            "Deleting leftover IDE directories ${
                                tools.asSequence().flatMap { it.paths }
                                    .joinToString(", ")
                            }"
                        )
                        model.cleanAllLeftoverDirectories(generator.toFusUIGenerator())
                        confirmDeleteAllState.value = false
                    },
                    dismissButton = i18n.tr("Cancel"),
                    onDismissAction =  {
                        Logger.debug("Canceled deletion of all leftover IDE directories")
                        confirmDeleteAllState.value = false
                    },

                    ) {
                    deleteAllDialogContent(i18n)
                }
            }

            // The list stays composed while either dialog is shown.
            ScrollableColumn(
                Modifier.fillMaxSize(),
                padding = PaddingValues(APP_HORIZONTAL_PADDING, DEFAULT_BLINKER_SIZE)
            ) {
                directoriesListContent(tools, i18n, confirmDeleteState, fileManagerName, model)
            }
        }
    }
}
