/*
 * Serializable account endpoints with snake_case JSON keys; the OAuth2 client id may be absent,
 * defaulting to null.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InternalJetBrainsAccountSettings(
    @SerialName("base_url") val baseUrl: String,
    @SerialName("config_url") val configUrl: String,
    @SerialName("oauth2_client_id") val oauth2ClientId: String? = null,
)
