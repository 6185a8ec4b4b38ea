/*
 * Holds per-channel shortcut data that kotlinx.serialization tags with the type name "shortcut";
 * the path goes through OkioPathSerializer.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

/**
 * A null lastShortcutPath is allowed, so a channel need not have a recorded shortcut.
 */
@Serializable
@SerialName("shortcut")
data class WindowsShortcutChannelExtension(
    val needToAddQualitySuffix: Boolean,
    @Serializable(OkioPathSerializer::class)
    val lastShortcutPath: Path?,
) : ChannelExtension
