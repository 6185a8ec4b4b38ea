/*
 * Wraps a remote OS and compares platforms by that OS alone.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
class ToolPlatform(private val os: RemoteOs) {
    override fun toString(): String = "ToolPlatform(os=$os)"

    /**
     * Matches equals, so equal platforms share hash buckets.
     */
    override fun hashCode(): Int = os.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolPlatform) return false
        return os == other.os
    }
}
