package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.api.core.auth.ContentType

/**
 * Used by provider plugin to publish instructions on how Toolbox can authorize
 * user using OAuth.
 *
 * @param authParams a map of extra query string parameters that needs to be send to fetch auth url
 * @param tokenParams a map of extra query string parameters that needs to be send to fetch token
 * @param authUrl authorization url
 * @param redirectUrl redirect url after [authUrl] is loaded, useful for oauth flow
 * @param tokenUrl Endpoint to POST client ID, client secret and auth code to fetch the actual token.
 * @param manual Whether to show 'manual authentication' reminder to user after auth in browser. In the case when
 * OAuth endpoint doesn't support automatic redirection back into the Toolbox App with the code received after
 * user authentication.
 * @param landingAction Instruct Toolbox to show Toolbox App window after successful login or show a notification
 * @param baseUrl Base URL for API calls to fetch token using previous parameters
 * @param authHeader Auth header that needs to be used when fetching access token
 * @param codeChallengeParamName Name of the PKCE code challenge parameter
 * @param codeChallengeMethod PKCE code challenge method
 * @param verifierParamName Name of the PKCE code verifier parameter
 * @param contentType Content type used for token requests
 */
data class AuthConfiguration(
    val authParams: Map<String, String>,
    val tokenParams: Map<String, String>,
    val authUrl: String,
    val redirectUrl: String? = null,
    val tokenUrl: String,
    val manual: Boolean = false,
    val landingAction: AuthLandingAction = AuthLandingAction.SHOW_SNACKBAR,
    val baseUrl: String,
    val authHeader: String? = null,
    val codeChallengeParamName: String = "code_challenge",
    val codeChallengeMethod: String? = "S256",
    val verifierParamName: String = "code_verifier",
    val contentType: ContentType = ContentType.FORM_URL_ENCODED,
    val requestId: String? = null
)
