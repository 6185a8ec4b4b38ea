package com.jetbrains.toolbox.agentNetworkApiUtils

import kotlinx.serialization.Serializable

/**
 * Provides the current and the minimal compatible version of the agent network API.
 */
interface AgentNetworkApiInfoProvider {
    val version: VersionNumber
    val minimalVersion: VersionNumber

    @Serializable
    data class VersionNumber(val number: Int, val date: String, val agentVersion: String? = null) : Comparable<VersionNumber> {
        /**
         * A null agentVersion prints as "null", e.g. "0-20231108-null".
         */
        fun toUserFriendlyString(): String = "$number-$date-$agentVersion"

        /**
         * Ordering uses number alone; date and agentVersion are ignored.
         */
        override fun compareTo(other: VersionNumber): Int =
            number.compareTo(other.number)

        /**
         * Equality uses number, date and agentVersion, unlike compareTo.
         */
        override fun equals(other: Any?): Boolean =
            other is VersionNumber && other.number == number && other.date == date && other.agentVersion == agentVersion
    }
}
