/*
 * Models serialized data whose HostInfo entry holds short name, hive and wave text; every field
 * has a default, so missing keys decode to empty values.
 */
package com.jetbrains.toolbox.resharper.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PackagesDto(
    @SerialName("HostInfo")
    val hostInfo: HostInfo = HostInfo()
) {
    @Serializable
    data class HostInfo(
        @SerialName("ShortName")
        val shortName: String = "",
        @SerialName("Hive")
        val hive: String = "",
        @SerialName("Wave")
        val waveString: String = ""
    ) {
        /**
         * Parsed on every read: "241" gives 241, while empty or non-numeric text gives 0.
         */
        val wave: Int
            get() = waveString.toIntOrNull() ?: 0
    }
}
