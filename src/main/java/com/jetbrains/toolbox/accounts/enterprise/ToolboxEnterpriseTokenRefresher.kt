/*
 * Refreshes OAuth tokens for IDE Services accounts by configuring the OAuthTokenRefresherImpl base
 * class. The base class sends the request through the download manager. This subclass only
 * supplies, for each account, where and how to send it and how to fold the response into the
 * stored token.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfigurationImpl
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlinx.datetime.Clock

internal class ToolboxEnterpriseTokenRefresher(
    downloadManager: BasicDownloadManager,
    clock: Clock,
) : OAuthTokenRefresherImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(
    displayName = "JetBrains IDE Services",
    downloadManager = downloadManager,
    clock = clock,
) {
    override fun createRefreshConfiguration(account: ToolboxEnterpriseAccount): RefreshConfiguration {
        // The target is the account's server URL with "/api/login/refresh" appended as is, sent
        // with no extra parameters and a JSON body.
        return RefreshConfigurationImpl(
            refreshUrl = "${account.tbeServerUrl}/api/login/refresh",
            parameters = emptyMap(),
            null,
            contentType = ContentType.JSON,
        )
    }

    override fun updateToken(
        previousToken: OAuthSecureToken,
        newToken: OAuth2Token,
        requestId: String?
    ): OAuthSecureToken {
        // The new token is merged into the previous one rather than replacing it, and requestId is
        // not used.
        return previousToken.updateFrom(newToken)
    }
}
