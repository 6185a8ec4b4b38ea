package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.common.extensions.parseQuery
import java.net.URI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The authorization server's redirect back to the program: code or error, with the state sent.
 */
@Serializable
data class OAuth2Response(
    val state: String?,
    val code: String?,
    val error: String? = null,
    @SerialName("error_description") val errorDescription: String? = null,
    @SerialName("error_hint") val errorHint: String? = null,
    @SerialName("redirect_uri") val redirectUri: String? = null,
)

/** Reads the redirect's query, e.g. jetbrains://toolbox/jba/auth?code=c&state=s. */
fun URI.toOAuthResponse(): OAuth2Response = parseQuery().let {
    OAuth2Response(it["state"], it["code"], it["error"], it["error_description"], it["error_hint"])
}
