package com.jetbrains.toolbox.api.core.auth

import kotlinx.coroutines.flow.Flow

/** An account that a plugin signs in to. */
interface Account {
    val id: String
    val fullName: String
}

/** The token a request to the account's service is authorized with. */
interface OAuthToken {
    val authorizationHeader: String
}

/** How the body of a token request is encoded. */
enum class ContentType { FORM_URL_ENCODED, JSON }

/** Where and how a token is refreshed. */
interface RefreshConfiguration {
    val refreshUrl: String
    val parameters: Map<String, String>
    val authorization: String?
    val contentType: ContentType
}

/** How the application signs a user in to a plugin's service with OAuth (code flow with PKCE). */
data class AuthConfiguration(
    val authParams: Map<String, String>,
    val tokenParams: Map<String, String>,
    val baseUrl: String,
    val authUrl: String,
    val tokenUrl: String,
    val codeChallengeParamName: String,
    val codeChallengeMethod: String?,
    val verifierParamName: String,
    val authorization: String?,
)

/** What a plugin tells the application about its accounts. */
interface PluginAuthInterface<A : Account, LoginConfiguration> {
    fun serialize(account: A): String
    fun deserialize(string: String): A
    suspend fun createAccount(token: OAuthToken, config: AuthConfiguration): A
    suspend fun updateAccount(token: OAuthToken, account: A): A
    fun createAuthConfig(loginConfiguration: LoginConfiguration): AuthConfiguration
    fun createRefreshConfig(account: A): RefreshConfiguration
}

/** The accounts of a plugin, kept by the application. */
interface PluginAuthManager<A : Account, LoginConfiguration> {
    val events: Flow<AuthEvent>
    val accountsWithStatus: List<AccountWithStatus<A>>
    fun initiateLogin(loginConfiguration: LoginConfiguration): String
    suspend fun login(authConfig: LoginConfiguration, code: String): Boolean
    fun logout(accountId: String)
    suspend fun getToken(accountId: String, forceRefresh: Boolean): OAuthToken
}

data class AccountWithStatus<A : Account>(val account: A, val expired: Boolean)

data class AuthEvent(val accountId: String, val status: Type) {
    enum class Type { LOGIN, LOGOUT }
}

/** The account has to sign in again. */
open class LoginException(cause: Throwable? = null) : Exception(cause?.message, cause)

/** The account's service could not be reached. */
open class NetworkException(cause: Throwable? = null) : Exception(cause?.message, cause)
