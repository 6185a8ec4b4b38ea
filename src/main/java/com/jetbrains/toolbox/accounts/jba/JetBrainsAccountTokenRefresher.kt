/*
 * Refreshes JetBrains Account OAuth tokens on top of the shared refresher base class, which gets
 * the display name, download manager and clock. This subclass supplies the refresh-token request
 * settings and merges each refresh response into the account's existing secure token.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfigurationImpl
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlinx.datetime.Clock

internal class JetBrainsAccountTokenRefresher(downloadManager : BasicDownloadManager, clock : Clock, private val jbaConfig: JetBrainsAccountConfig)
    : OAuthTokenRefresherImpl<JetBrainsAccount, JetBrainsAccountSecureToken>("JetBrains Account", downloadManager, clock) {

    override fun createRefreshConfiguration(account: JetBrainsAccount): RefreshConfiguration {
        val tokenUrl = jbaConfig.urls.value.tokenUrl
        val jbaOauthRedirectUri = sequenceOf("jetbrains://", "toolbox", "/jba", "/auth").joinToString("")
        return RefreshConfigurationImpl(tokenUrl, mapOf(
            "grant_type" to "refresh_token",
            "redirect_uri" to jbaOauthRedirectUri,
            "client_id" to jbaConfig.oAuthClientId
        ), null, ContentType.FORM_URL_ENCODED, true)
    }

    /**
     * The result comes from updateFrom on the previous token, which receives the refresh response
     * and the request id.
     */
    override fun updateToken(previousToken: JetBrainsAccountSecureToken, newToken: OAuth2Token, requestId: String?): JetBrainsAccountSecureToken {
        return previousToken.updateFrom(newToken, requestId)
    }
}
