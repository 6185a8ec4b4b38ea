/*
 * Builds the frontend cleanup list and the texts of its dialogs. FrontendToolList keeps a
 * pending-deletion state and hands it to the rows. An effect keyed on that state passes the chosen
 * tool to onDelete and then clears it. The detail and dialog texts are localized through the given
 * I18n.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/** The rows of FrontendToolCleanup; a row's Delete hands its tool to onDelete. */
@Composable
internal fun ColumnScope.FrontendToolList(
    tools: List<FrontendToolCleanupViewState.FrontendTool>,
    i18n: I18n,
    onDelete: (FrontendToolCleanupViewState.FrontendTool) -> Unit,
) {
    // The state is remembered so the pending tool survives recomposition. Null means no deletion
    // is pending.
    val confirmDeleteState = remember { mutableStateOf<FrontendToolCleanupViewState.FrontendTool?>(null) }
    // The effect restarts on every change of the value. Resetting it to null restarts it once
    // more, and that run does nothing. Because the value returns to null after each deletion,
    // choosing the same tool again still fires.
    LaunchedEffect(confirmDeleteState.value) {
        confirmDeleteState.value?.let {
            onDelete(it)
            confirmDeleteState.value = null
        }
    }
    VerticalZebra(2.unit) {
        // The rows get the shared state, so a confirmed Delete reaches onDelete only through the
        // effect above.
        with(FrontendToolCleanupRows(tools, i18n, confirmDeleteState)) { Content() }
    }
}

/** A frontend's size on disk and when it was last used. */
@Composable
internal fun FrontendToolCleanupDetails(tool: FrontendToolCleanupViewState.FrontendTool, i18n: I18n) {
    SecondaryText(i18n.tr("Size: {{size}}", "size" to tool.totalSize.toString(1)))
    // The last-used line is left out when lastUsedAt is null.
    tool.lastUsedAt?.let {
        // Only the text before 'T' is kept, so a timestamp with a time part shows just its date. A
        // string without 'T' is shown whole.
        SecondaryText(i18n.tr("Last used: {{date}}", "date" to it.toString().substringBefore('T')))
    }
}

@Composable
internal fun FrontendToolDialogContent(i18n: I18n, tool: FrontendToolCleanupViewState.FrontendTool) {
    Text(i18n.tr("Delete the cached frontend of {{toolName}}? It is downloaded again when needed.", "toolName" to tool.nameWithVersion))
}

@Composable
internal fun DeleteAllDialogContent(i18n: I18n) {
    Text(i18n.tr("Delete all cached frontends of remote tools? They are downloaded again when needed."))
}
