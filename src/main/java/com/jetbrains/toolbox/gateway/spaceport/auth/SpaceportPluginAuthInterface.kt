/*
 * Connects Spaceport accounts to the Toolbox OAuth flow. createAuthConfig derives the
 * authorization-code (PKCE) endpoints from the login host. After a token is obtained,
 * createAccount and updateAccount both go through queryAccount, which fetches profile and
 * organization details and builds a SpaceportAccount. createRefreshConfig then targets the token
 * endpoint of the instance stored in that account. The Basic client header appAuth is shared by
 * the login and refresh configurations, and serialize/deserialize round-trip accounts as JSON.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

import com.jetbrains.toolbox.accounts.RefreshConfigurationImpl
import com.jetbrains.toolbox.api.core.auth.AuthConfiguration
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.withSession

import java.util.Base64

class SpaceportPluginAuthInterface(private val downloadManager: DownloadManager) : PluginAuthInterface<SpaceportAccount, SpaceportLoginConfiguration> {

    // Basic authorization header built from the OAuth client credentials
    private val appAuth = "Basic " + String(Base64.getEncoder().encode(
        (SpaceportAccountConstants.SPACEPORT_OAUTH_CLIENT_ID + ":" + SpaceportAccountConstants.SPACEPORT_OAUTH_SECRET).toByteArray()))


    override fun serialize(account: SpaceportAccount): String {
        return jsonx.encodeToString(SpaceportAccount.serializer(), account)
    }

    override fun deserialize(string: String): SpaceportAccount {
        return jsonx.decodeFromString(SpaceportAccount.serializer(), string)
    }

    /**
     * config.baseUrl is the login host that createAuthConfig passed in, so the new account's
     * instanceUrl is the host the user logged into.
     */
    override suspend fun createAccount(token: OAuthToken, config: AuthConfiguration): SpaceportAccount {
        return queryAccount(config.baseUrl, token)
    }

    override fun createRefreshConfig(account: SpaceportAccount): RefreshConfiguration {
        // Refresh uses the stored instanceUrl rather than a login configuration, so an account
        // keeps refreshing against the instance it was created on.
        return RefreshConfigurationImpl("${account.instanceUrl}/oauth/token",
            mapOf(
                "grant_type" to "refresh_token",
                "client_id" to SpaceportAccountConstants.SPACEPORT_OAUTH_CLIENT_ID
            ),
            appAuth,
            ContentType.FORM_URL_ENCODED)
    }

    override fun createAuthConfig(loginConfiguration: SpaceportLoginConfiguration): AuthConfiguration {
        val instanceUrl = loginConfiguration.host
        // code_challenge, S256 and code_verifier are the PKCE parameter names and the SHA-256
        // challenge method.
        return AuthConfiguration(
            mapOf(
                "client_id" to SpaceportAccountConstants.SPACEPORT_OAUTH_CLIENT_ID,
                "response_type" to "code",
                "scope" to SpaceportAccountConstants.SPACEPORT_OAUTH_SCOPE,
                "access_type" to "offline"
            ),
            mapOf(
                "grant_type" to "authorization_code",
                "client_id" to SpaceportAccountConstants.SPACEPORT_OAUTH_CLIENT_ID
            ),
            instanceUrl,
            "${instanceUrl}/oauth/auth",
            "${instanceUrl}/oauth/token",
            "code_challenge",
            "S256",
            "code_verifier",
            appAuth
        )

    }

    override suspend fun updateAccount(token: OAuthToken, account: SpaceportAccount): SpaceportAccount {
        return queryAccount(account.instanceUrl, token)
    }

    private suspend fun queryAccount(instanceUrl: String, token: OAuthToken): SpaceportAccount {
        return downloadManager.withSession {
            val authorization = token.authorizationHeader
            // Both requests run inside one download session and reuse the same authorization
            // header, profile first.
            val profileDetails = SpaceportDetailsProvider.provideProfileDetails(instanceUrl, authorization)
            val organizationDetails = SpaceportDetailsProvider.provideOrganizationDetails(instanceUrl, authorization)
            SpaceportAccount(
                "${profileDetails.username}-${instanceUrl}".lowercase(),
                profileDetails.name.firstName,
                profileDetails.name.lastName,
                profileDetails.username,
                organizationDetails.name, organizationDetails.logoIconContent,
                instanceUrl
            )
        }
    }
}
