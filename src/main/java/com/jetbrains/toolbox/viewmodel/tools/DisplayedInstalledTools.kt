package com.jetbrains.toolbox.viewmodel.tools

/**
 * The installed tools list as displayed, or a marker that it is still being loaded.
 */
sealed interface DisplayedInstalledTools {
    val tools: List<InstalledToolViewState>
    val updatesCount: Int

    data object StillLoading : DisplayedInstalledTools {
        override val tools: List<InstalledToolViewState> = emptyList()
        override val updatesCount: Int = 0
    }

    data class Tools(override val tools: List<InstalledToolViewState>) : DisplayedInstalledTools {
        /**
         * Computed once when the list is built, so it counts tools that have an update item: three
         * tools with one update give 1.
         */
        override val updatesCount: Int = tools.count { it.updateItem != null }
    }
}
