/*
 * Shows the cached frontends of remote tools and lets the user delete one or all of them, each
 * only after a confirmation dialog. The composable reads the view model's state flow and keeps
 * local UI state: the tool waiting to be deleted, whether a delete-all is pending, and a delayed
 * copy of whether the list is non-empty. Confirmed deletions go to the view model together with a
 * usage generator derived from the dialog's callback argument.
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.layout.ScrollableColumn
import org.tinylog.kotlin.Logger

/**
 * Recomposes whenever the collected state emits, so every branch below sees the current tool list.
 */
@Composable
fun FrontendToolCleanup(
    model: FrontendToolCleanupViewModel
) {
    val i18n = LocalI18n.current
    val stateWrapper = model.state.collectAsState()
    val viewState = stateWrapper.value
    val tools = viewState.tools
    // Null means no single-tool confirmation is open; a non-null value opens its dialog on the
    // next recomposition.
    var deleteToolState: FrontendToolCleanupViewState.FrontendTool? by remember { mutableStateOf(null) }
    var deleteAllToolsState: Boolean by remember { mutableStateOf(false) }
    // Starts equal to whether the list is non-empty and is later updated only by the
    // LaunchedEffect in content, which runs after composition, so it lags the live list.
    var footerAnimationState: Boolean by remember { mutableStateOf(tools.isNotEmpty()) }
    // The empty placeholder is shown only after the footer has finished hiding
    val noFrontendToolsState by remember(tools.isEmpty(), footerAnimationState) {
        // Example: if tools drop from one to zero, isEmpty is already true but the lagging flag is
        // still true, so this is false. After the effect sets the flag to false, this becomes true
        // and the placeholder appears.
        mutableStateOf(tools.isEmpty() && !footerAnimationState)
    }

    IslandView(
        title = ViewTitle(trl("Frontends of Remote Tools")),
        headerActions = {
            Button(i18n.tr("Delete all cached frontends of remote tools…")) {
                Logger.debug("Asking to confirm the deletion of all cached frontends")
                // The delete-all dialog appears only in the non-empty branch; if the list is
                // empty, the effect beside the placeholder resets this flag.
                deleteAllToolsState = true
            }
        },
        content = {
            LaunchedEffect(tools.isNotEmpty()) { footerAnimationState = tools.isNotEmpty() }
            if (noFrontendToolsState) {
                // With nothing to delete, a pending delete-all request is dropped
                LaunchedEffect(deleteAllToolsState) { deleteAllToolsState = false }
                NoContent(i18n.tr("No cached frontends of remote tools found"))
            } else {
                // Copying the delegated property into a local allows the null check to smart-cast.
                // The dialog lambdas also keep this exact tool even after the state is cleared.
                val tempDeleteToolState = deleteToolState
                if (tempDeleteToolState != null) {
                    // Both actions set the state back to null, which closes the dialog.
                    Dialog(
                        primaryButton = i18n.tr("Delete"),
                        onPrimaryAction = { generator ->
                            Logger.info("Deleting frontend of ${tempDeleteToolState.nameWithVersion}")
                            model.deleteFrontendTool(tempDeleteToolState, generator.toFusUIGenerator())
                            deleteToolState = null
                        },
                        dismissButton = i18n.tr("Cancel"),
                        onDismissAction = {
                            Logger.debug("Canceled deletion of frontend of ${tempDeleteToolState.nameWithVersion}")
                            deleteToolState = null
                        },
                        content = {
                            FrontendToolDialogContent(i18n, tempDeleteToolState)
                        }
                    )
                }

                if (deleteAllToolsState) {
                    // The tools list is read at confirm time only for logging; the view model
                    // deletes without being given the list.
                    Dialog(
                        primaryButton = i18n.tr("Delete"),
                        onPrimaryAction = { generator ->
                            val toolNames = tools.asSequence().map { it.nameWithVersion }.joinToString(", ")
                            Logger.info("Deleting following frontends of remote tools $toolNames")
                            model.deleteAllFrontendTools(generator.toFusUIGenerator())
                            deleteAllToolsState = false
                        },
                        dismissButton = i18n.tr("Cancel"),
                        onDismissAction = {
                            Logger.debug("Canceled deletion of all frontends")
                            deleteAllToolsState = false
                        },
                        content = {
                            DeleteAllDialogContent(i18n)
                        }
                    )
                }

                ScrollableColumn(
                    modifier = Modifier.fillMaxSize(),
                    padding = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = DEFAULT_BLINKER_SIZE)
                ) {
                    // The callback stores the chosen tool, which opens its confirmation dialog
                    // above the list.
                    FrontendToolList(tools, i18n) { deleteToolState = it }
                }
            }
        }
    )
}
