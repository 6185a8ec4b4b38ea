/*
 * Wraps a plugin channel name as a serializable inline value; stable is the handler's default.
 */
package com.jetbrains.toolbox.enterprise.plugins

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class EnterprisePluginChannel(
    val value: String
) {
    companion object {
        val stable = EnterprisePluginChannel("Stable")
    }
}
