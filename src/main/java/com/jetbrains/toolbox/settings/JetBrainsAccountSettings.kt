/*
 * Serializable setting naming the active entry; input that omits it falls back to the default.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

@Serializable
data class JetBrainsAccountSettings(
    val active: String = ""
)
