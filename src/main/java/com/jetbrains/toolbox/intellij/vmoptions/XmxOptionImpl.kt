/*
 * Holds a heap size written as digits with an optional k, m or g suffix in either case. It parses
 * the byte count lazily and bases ordering and megabyte conversion on that count.
 */
package com.jetbrains.toolbox.intellij.vmoptions

class XmxOptionImpl(override val value: String) : VmOption.Xmx {
    companion object {
        private val regex = "^(\\d+)(k|m|g|)$".toRegex(RegexOption.IGNORE_CASE)
        fun isValidXmx(value: String): Boolean {
            return regex.matchEntire(value.removePrefix("-Xmx")) != null
        }
    }

    /**
     * Parses value as stored, without the -Xmx prefix that toString adds; for example "512m" gives
     * 512 × 1048576 = 536870912 bytes.
     */
    override val bytes: Long by lazy {
        val matchResult = regex.matchEntire(value)!!
        val multiplierString = matchResult.groups[2]!!.value
        val multiplier = when {
            multiplierString.equals("k", true) -> 1024L
            multiplierString.equals("m", true) -> 1024L * 1024L
            multiplierString.equals("g", true) -> 1024L * 1024L * 1024L
            else -> 1L
        }
        val number = matchResult.groups[1]!!.value.toLong()
        number * multiplier
    }

    override fun compareTo(other: VmOption.Xmx): Int = bytes.compareTo(other.bytes)

    /**
     * Integer division truncates, so "1536k" (1572864 bytes) gives 1.
     */
    override fun inMegaBytes(): Int = (bytes / (1024L * 1024L)).toInt()

    override fun toString(): String = "-Xmx$value"
    override fun hashCode(): Int = value.hashCode()
    /**
     * Equality compares the raw strings, so "1g" and "1024m" are unequal even though compareTo
     * returns 0.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is XmxOptionImpl) return false
        if (value != other.value) return false
        return true
    }
}
