package com.jetbrains.toolbox.accounts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The claims of a JetBrains Account id_token (the JWT payload).
 */
@Serializable
data class JetBrainsAccountOIDCToken(
    val sub: String,
    @SerialName("account_id") val accountId: String? = null,
    @SerialName("account_uid") val accountUid: String = sub,
    @SerialName("name") val fullName: String? = null,
    @SerialName("preferred_username") val jbaLogin: String = sub,
    val email: String? = null,
    @SerialName("linked_emails") val linkedEmails: List<String>? = null,
)
