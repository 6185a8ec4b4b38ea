/*
 * Supplies the Space-specific parts of OAuth token refresh to the shared refresher. For each
 * account it builds a request to the token endpoint under that account's instance URL. The request
 * is a form-encoded refresh_token grant that carries the client id. It is authorized with one HTTP
 * Basic header, built from the client id and secret and shared by all accounts. Merging a
 * refreshed token into the stored one is left to the previous token's updateFrom.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfigurationImpl
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlinx.datetime.Clock
import java.util.Base64

class SpaceTokenRefresher(
    downloadManager: BasicDownloadManager,
    clock: Clock,
) : OAuthTokenRefresherImpl<SpaceAccount, OAuthSecureToken>(
    displayName = "JetBrains Space",
    downloadManager = downloadManager,
    clock = clock,
) {
    /**
     * Builds the appAuth value just below, so it must be declared first: property initializers run
     * in order.
     */
    private val encoder = Base64.getEncoder()

    // HTTP Basic credentials of the OAuth client
    private val appAuth =
        "Basic " + encoder.encode(
            "${SpaceAccountConstants.SPACE_OAUTH_CLIENT_ID}:${SpaceAccountConstants.SPACE_OAUTH_SECRET}".toByteArray()
        ).decodeToString()

    /**
     * Only the refresh URL depends on the account. For example, an instance URL ending in a host
     * name gives that URL followed by /oauth/token.
     */
    override fun createRefreshConfiguration(account: SpaceAccount): RefreshConfiguration = RefreshConfigurationImpl(
        refreshUrl = "${account.instanceUrl}/oauth/token",
        parameters = mapOf(
            "grant_type" to "refresh_token",
            "client_id" to SpaceAccountConstants.SPACE_OAUTH_CLIENT_ID
        ),
        authorization = appAuth,
        contentType = ContentType.FORM_URL_ENCODED,
    )

    /**
     * The result comes from the previous token's updateFrom, applied with the new response;
     * requestId is not used.
     */
    override fun updateToken(
        previousToken: OAuthSecureToken,
        newToken: OAuth2Token,
        requestId: String?,
    ) = previousToken.updateFrom(newToken)
}
