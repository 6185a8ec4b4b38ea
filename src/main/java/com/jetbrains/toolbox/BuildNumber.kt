/*
 * Wraps a build string as a comparable, serializable value that is split on separator characters
 * into components for ordering.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/**
 * Toolbox build number
 */
@Serializable
@JvmInline
value class BuildNumber(
    @Serializable(with = FeedInterningStringSerializer::class) val value: String
) : Comparable<BuildNumber> {

    val components: List<String>
        get() = value.split(versionRegex)

    /**
     * Compares component pairs up to the shorter list; if all of them match, the longer list wins,
     * so 1.4 < 1.4.1 and 1.4.10 > 1.4.9.
     */
    override fun compareTo(other: BuildNumber): Int {
        val c = components
        val oc = other.components
        return c.asSequence().zip(oc.asSequence(), componentComparator::compare)
            .firstOrNull { it != 0 } ?: (c.size - oc.size)
    }

    /**
     * Splits only on dots, unlike components.
     */
    fun majorVersion(): String = value.split('.').first()

    override fun toString(): String = value

    companion object {
        val versionRegex = """[()._\-;:/,\s+~]""".toRegex()

        val ZERO = BuildNumber("0")

        // numeric components compare as numbers, then by natural string order
        private val componentComparator: Comparator<String> =
            compareBy<String> {
                // Non-numeric parts give null, which sorts before any number.
                it.toIntOrNull()
            }.then(naturalOrder())
    }
}
