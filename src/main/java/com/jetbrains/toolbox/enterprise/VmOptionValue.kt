/*
 * Wraps one VM option string as a serializable value, compared and hashed only by that string.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
class VmOptionValue(private val value: String) {
    override fun toString(): String = "VmOptionValue(value=$value)"

    /**
     * Kept consistent with equals, which also looks only at value.
     */
    override fun hashCode(): Int = value.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VmOptionValue) return false
        if (value != other.value) return false
        return true
    }
}
