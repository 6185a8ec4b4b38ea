/*
 * Holds network settings for serialization, storing both timeouts as whole milliseconds under
 * snake_case keys.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration

/**
 * Absent keys decode to zero timeouts and no keystore; the property timeout maps to
 * download_timeout.
 */
@Serializable
data class NetworkSettings(
    @SerialName("download_timeout")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val timeout: Duration = Duration.ZERO,

    @SerialName("connect_timeout")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val connectTimeout: Duration = Duration.ZERO,

    @SerialName("keystore")
    val keystore: KeystoreSettings? = null,
) {
    companion object
}
