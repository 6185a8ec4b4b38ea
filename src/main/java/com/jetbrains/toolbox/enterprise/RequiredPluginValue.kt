/*
 * Holds a plugin id and an optional version as a serializable value, where equality and hashing
 * depend on both fields rather than on object identity.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
class RequiredPluginValue(private val pluginId: String, private val version: String?) {
    override fun toString(): String = "RequiredPluginValue(pluginId=$pluginId, version=$version)"

    override fun hashCode(): Int {
        var result = pluginId.hashCode()
        // A null version adds 0, so the hash is the pluginId hash times 31.
        result = result * 31 + (version?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RequiredPluginValue) return false
        if (pluginId != other.pluginId) return false
        if (version != other.version) return false
        return true
    }
}
