/*
 * Lists the UI themes; System is stored as auto, the others by lowercase names.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Theme {
    @SerialName("auto")
    System,
    @SerialName("light")
    Light,
    @SerialName("dark")
    Dark
}
