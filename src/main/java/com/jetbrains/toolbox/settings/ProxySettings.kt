/*
 * Serializable proxy configuration: the type defaults to System, with a configuration URL
 * serialized as config_url, plus host, port and nested authentication.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProxySettings(
    val type: ProxyType = ProxyType.System,
    @SerialName("config_url") val configurationUrl: String = "",
    val host: String = "",
    val port: Int = 0,
    val auth: ProxyAuthSettings = ProxyAuthSettings()
)
