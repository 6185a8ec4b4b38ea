/*
 * A serializable value naming one leftover tool by application type, display name and version;
 * equals and hashCode both compare all three fields, so equal values collapse in sets and match as
 * map keys.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
class LeftoverTool(val toolId: ApplicationType, val displayName: String, val version: String) {

    /**
     * Display name and version joined by one space, e.g. "Foo" and "1.2" give "Foo 1.2".
     */
    val fullName: String
        get() = "$displayName $version"

    override fun toString(): String =
        "LeftoverTool(toolId=$toolId, displayName=$displayName, version=$version)"

    override fun hashCode(): Int {
        // Combines the three hashes in field order with multiplier 31, matching the fields equals
        // compares.
        var result = toolId.hashCode()
        result = result * 31 + displayName.hashCode()
        result = result * 31 + version.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LeftoverTool) return false
        if (toolId != other.toolId) return false
        if (displayName != other.displayName) return false
        if (version != other.version) return false
        return true
    }

}
