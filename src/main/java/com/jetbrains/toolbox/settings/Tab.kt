/*
 * Lists the main page tabs, serialized by their constant names.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

@Serializable
enum class Tab {
    Tools,
    Projects,
    Services
}
