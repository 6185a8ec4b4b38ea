/*
 * Supplies the plugin-specific parts of OAuth token refresh. The refresh settings come from a
 * caller-supplied function applied to the plugin's own account, unwrapped from
 * PluginAccountWrapper. A refreshed token is merged into the previous secure token through
 * updateFrom rather than stored on its own. The rest of the refresh behaviour comes from
 * OAuthTokenRefresherImpl.
 */
package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlinx.datetime.Clock

class PluginTokenRefresher<A : Account>(
    displayName: String,
    downloadManager: BasicDownloadManager,
    clock: Clock,
    private val createRefreshConfig: (A) -> RefreshConfiguration,
) : OAuthTokenRefresherImpl<PluginAccountWrapper<out A>, PluginSecureToken>(displayName, downloadManager, clock) {

    override fun createRefreshConfiguration(account: PluginAccountWrapper<out A>): RefreshConfiguration {
        return createRefreshConfig(account.javaPluginAccount)
    }

    override fun updateToken(previousToken: PluginSecureToken, newToken: OAuth2Token, requestId: String?): PluginSecureToken {
        return previousToken.updateFrom(newToken)
    }
}
