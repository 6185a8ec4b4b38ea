/*
 * Renders the badge row for a tool that is not installed, from flags fixed at construction. It
 * attaches a usage-event hook that marks each badge action as coming from the tool tab and as
 * belonging to this tool.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

/**
 * The row modifier is supplied at call time, while the flags and the tool are fixed per instance.
 */
internal class AvailableToolBadgesContent(
    private val isNew: Boolean,
    private val licensed: Boolean,
    private val fallback: Boolean,
    private val availableTool: AvailableToolViewState
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(badgesRowModifier: Modifier) {
        // Tags usage events from badge actions with the tool tab source and this tool's id
        val onActionDocumented = remember(availableTool) {
            { action: FusFieldDescriptions.UIToolAction ->
                action.source = FusEnums.UISource.TOOL_TAB
                action.tool = availableTool.toolId
            }
        }
        // toolIsInstalled is always false here, whatever the flags say.
        ToolBadgesRow(
            modifier = badgesRowModifier,
            isNew = isNew,
            isLicensed = licensed,
            isFallback = fallback,
            isRenamed = availableTool.isRenamed(),
            toolIsInstalled = false,
            fusContext = onActionDocumented
        )
    }
}
