/*
 * Wraps a byte count as an inline, serializable value that formats itself through humanFileSize
 * and adds by summing raw bytes.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.formatting.humanFileSize
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class FileSize(val bytes: Long) {
    /**
     * Integer division truncates, so 1536 bytes gives 1.
     */
    val kibibytes: Long
        get() = bytes / 1024

    override fun toString(): String {
        return toString(0)
    }

    fun toString(precision: Int): String {
        return bytes.humanFileSize(precision)
    }

    operator fun plus(other: FileSize): FileSize {
        return FileSize(bytes + other.bytes)
    }

    fun isZero() = bytes == 0L

    companion object {
        val ZERO = 0.bytes
    }

}
