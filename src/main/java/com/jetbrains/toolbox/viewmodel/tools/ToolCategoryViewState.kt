/*
 * Builds display-ready view states for a tool category from a ToolCategory and the set of
 * installed tool descriptions. The category factory maps each entry through the entry factory and
 * passes every entry the same installed set. Each entry copies id, name, platform and overview
 * access, and resolves its icon to an image.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.platform.ui.images.getImage
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.ToolCategory
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry

data class ToolCategoryViewState(
    val name: LocalizableString,
    val tools: List<ToolEntryViewState>
) {

    /**
     * The private constructor means entries can only be built through of.
     */
    data class ToolEntryViewState private constructor(
        val toolId: ApplicationType,
        val name: String,
        val icon: Image?,
        val isInstalled: Boolean,
        val platform: OS.Type?,
        val overviewAccess: OverviewAccess,
    ) {
        companion object {
            /**
             * isInstalled is true only when some description has the same toolId and reports
             * isInstalled. A matching id marked not installed, or an empty set, gives false. A
             * null icon stays null.
             */
            fun of(
                toolEntry: ToolEntry,
                installedTools: Set<ToolDescription>
            ) = with(toolEntry) {
                ToolEntryViewState(
                    toolId = toolId,
                    name = name,
                    icon = icon?.getImage(),
                    isInstalled = installedTools.any { it.toolId == toolEntry.toolId && it.isInstalled },
                    platform = platform,
                    overviewAccess = overviewAccess,
                )
            }
        }
    }

    companion object {
        fun of(
            toolCategory: ToolCategory,
            installedTools: Set<ToolDescription>
        ) = with(toolCategory) {
            ToolCategoryViewState(
                name = name,
                tools = tools.map {
                    ToolEntryViewState.of(
                        toolEntry = it,
                        installedTools = installedTools
                    )
                }
            )
        }
    }
}
