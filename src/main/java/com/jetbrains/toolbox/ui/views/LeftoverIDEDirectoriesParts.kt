/*
 * Composable pieces for the leftover IDE directories screen. The three ColumnScope extensions pass
 * their arguments on to build a value, then call that value with the receiving column, so what it
 * draws stays in the caller's column. The other functions render only text: a tool's size and
 * last-modified lines, and the bodies of the two delete confirmations.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import org.jetbrains.crystal.SecondaryText

/** The list of LeftoverIDEDirectories: one zebra of tools. */
@Composable
internal fun ColumnScope.directoriesListContent(
    tools: List<LeftoverIDEDirectoriesViewState.ToolWithInfo>,
    i18n: I18n,
    confirmDeleteState: MutableState<LeftoverIDEDirectoriesViewState.ToolWithInfo?>,
    fileManagerName: String?,
    model: LeftoverIDEDirectoriesViewModel,
) = LeftoverDirectoriesZebra(tools, i18n, confirmDeleteState, fileManagerName, model)(this)

/**
 * Takes the same arguments as directoriesListContent but hands them to
 * LeftoverIDEDirectoriesToolList instead, again calling the result with this column.
 */
@Composable
internal fun ColumnScope.zebraItems(
    tools: List<LeftoverIDEDirectoriesViewState.ToolWithInfo>,
    i18n: I18n,
    confirmDeleteState: MutableState<LeftoverIDEDirectoriesViewState.ToolWithInfo?>,
    fileManagerName: String?,
    model: LeftoverIDEDirectoriesViewModel,
) = LeftoverIDEDirectoriesToolList(tools, i18n, confirmDeleteState, fileManagerName, model)(this)

/** A tool's leftover directories, each openable in the file manager when there is one. */
@Composable
internal fun ColumnScope.leftoverToolActions(
    toolWithInfo: LeftoverIDEDirectoriesViewState.ToolWithInfo,
    fileManagerName: String?,
    i18n: I18n,
    model: LeftoverIDEDirectoriesViewModel,
) = ToolPathsContent(toolWithInfo, fileManagerName, i18n, model)(this)

/** The size the tool's directories take and when they were last changed. */
@Composable
internal fun leftoverToolDetails(toolWithInfo: LeftoverIDEDirectoriesViewState.ToolWithInfo, i18n: I18n) {
    SecondaryText(i18n.tr("Size: {{size}}", "size" to toolWithInfo.totalSize.toString(1)))
    // Only the part before the first 'T' of the timestamp's string form is kept, so a
    // date-and-time string shows just its date part; with no 'T', substringBefore returns the
    // whole string.
    SecondaryText(i18n.tr("Last modified: {{date}}", "date" to toolWithInfo.lastModifiedAt.toString().substringBefore('T')))
}

/**
 * The name comes from tool and the paths from toolWithInfo. For paths a and b, the text reads the
 * question, a newline, then "a\nb", one path per line.
 */
@Composable
internal fun singleDirectoriesDialogContent(i18n: I18n, toolWithInfo: LeftoverIDEDirectoriesViewState.ToolWithInfo, tool: LeftoverTool) {
    Text(
        i18n.tr(
            "Delete the leftover directories of {{toolName}}?\n{{paths}}",
            "toolName" to tool.fullName, "paths" to toolWithInfo.paths.joinToString("\n")
        )
    )
}

@Composable
internal fun deleteAllDialogContent(i18n: I18n) {
    // Unlike the single-tool dialog, this names no tool and lists no paths.
    Text(i18n.tr("Delete the leftover directories of all the tools listed?"))
}
