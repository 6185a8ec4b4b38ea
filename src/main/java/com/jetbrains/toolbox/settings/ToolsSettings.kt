/*
 * Holds three serializable tool flags stored under snake_case keys.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName

/**
 * Missing keys decode to defaults: auto-update off, associations and shortcuts on.
 */
@kotlinx.serialization.Serializable
data class ToolsSettings(
    @SerialName("update_all_automatically") val updateAllAutomatically: Boolean = false,
    @SerialName("create_file_associations") val createFileAssociations: Boolean = true,
    @SerialName("create_start_menu_shortcuts") val createStartMenuShortcuts: Boolean = true,
)
