/*
 * Manages JetBrains Space accounts on top of the generic OAuth account provider. initiateLogin
 * builds the authorization-code settings for one Space instance, and handle turns the returned
 * token into a new account using profile and organization data fetched from that instance. Stored
 * accounts get their names refreshed from profile data, and their organization name and logo
 * whenever the application refresher starts a refresh requested by the user. Each network step
 * runs inside a session from the download manager, and URIs are matched to accounts by host.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.network.BasicDownloadManager
import java.net.URI
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

class SpaceAccountProviderImpl(
    clientProvider: ClientProvider,
    downloadManager: BasicDownloadManager,
    clock: Clock,
    private val spaceDetailsProvider: SpaceDetailsProvider,
    applicationsRefresher: ApplicationsRefresher,
    authManager: AuthManager<SpaceAccount, in OAuthSecureToken>,
    coroutineScope: CoroutineScope,
) : AccountProviderImpl<SpaceAccount, OAuthSecureToken>(
    "Space",
    "JetBrains Space",
    "toolbox",
    "space",
    downloadManager,
    clock,
    clientProvider,
    authManager,
    coroutineScope,
), SpaceAccountProvider {

    private val encoder = Base64.getEncoder()

    // HTTP Basic credentials of the OAuth client, sent to the token endpoint
    private val appAuth = "Basic " + encoder.encode(
        "${SpaceAccountConstants.SPACE_OAUTH_CLIENT_ID}:${SpaceAccountConstants.SPACE_OAUTH_SECRET}".toByteArray()
    ).toString(Charsets.UTF_8)

    /**
     * Maps each status to whether a user-requested refresh is running, so statuses Idle,
     * Refreshing(USER_REQUEST), Refreshing(USER_REQUEST), Idle, Refreshing(USER_REQUEST) become
     * false, true, true, false, true. After distinctUntilChanged and the filter, that is two
     * updates, one per new user refresh. collectLatest cancels an unfinished update when another
     * one starts.
     */
    init {
        coroutineScope.launch {
            applicationsRefresher.status.map {  (it as? ApplicationsRefreshStatus.Refreshing)?.reason == ModelUpdateReason.USER_REQUEST }
                .distinctUntilChanged()
                .filter { it }
                .collectLatest {
                    updateOrganizationDetails()
                }
        }
    }

    /**
     * A null lastRefreshedAt keeps the stored instant, but refreshExpiresIn is always replaced,
     * including with null.
     */
    override fun updateAccountTimestamp(account: SpaceAccount, lastRefreshedAt: Instant?, refreshExpiresIn: Duration?): SpaceAccount {
        return account.copy(lastRefreshedAt = lastRefreshedAt ?: account.lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)
    }

    /**
     * Refreshes first name, last name and username from the instance profile. If the fetch fails
     * with anything other than cancellation, the failure is logged and the account comes back
     * unchanged. Cancellation is rethrown so the caller's cancellation still takes effect.
     */
    override suspend fun updateAccountFromAuth(account: SpaceAccount, auth: String): SpaceAccount {
        return withContext(downloadManager.createSession()) {
            try {
                val spaceProfile = spaceDetailsProvider.provideProfileDetails(account.instanceUrl, auth)
                account.copy(
                    firstName = spaceProfile.name.firstName,
                    lastName = spaceProfile.name.lastName,
                    username = spaceProfile.username
                )
            }
            catch (e: CancellationException) {
                throw e
            }
            catch (e: Exception) {
                Logger.warn(e, "Couldn't update Space account ${account.id} info")
                account
            }
        }
    }

    /**
     * Returns the first account whose domain equals the URI host, or null when none matches or the
     * URI has no host.
     */
    override fun getAccountToInterceptUri(uri: URI): SpaceAccount? {
        return accounts.value.firstOrNull { it.domain == uri.host }
    }

    /**
     * Reads the instance URL from authState and returns without adding anything when it is null.
     * Otherwise it fetches the profile and then the organization details with the token's
     * authorization header. It builds the account with the current time from clock, adds it with
     * its token, and ends the pending login. Failures here are not caught and reach the caller.
     */
    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        withContext(downloadManager.createSession()) {
            val secureToken = OAuthSecureToken(token)
            val instanceUrl = authState.value?:return@withContext
            val spaceProfile = spaceDetailsProvider.provideProfileDetails(instanceUrl, secureToken.authorizationHeader)
            val organizationDetails = spaceDetailsProvider.provideOrganizationDetails(secureToken.authorizationHeader, instanceUrl)
            val account = SpaceAccount(
                spaceProfile.name.firstName,
                spaceProfile.name.lastName,
                spaceProfile.username,
                organizationDetails.name,
                organizationDetails.logoIconContent,
                instanceUrl,
                clock.now(),
                token.refreshExpiresIn)
            add(account, secureToken, authConfig)
            cancelLogin()
        }
    }

    /**
     * Requests the code response type with offline access and the listed global scopes. The
     * endpoints are made by appending paths to instanceUrl, so an instance URL X yields
     * X/oauth/auth and X/oauth/token. appAuth goes along as the client's auth header.
     */
    override fun initiateLogin(instanceUrl: String): String {
        // Scopes are joined with a plain space; the OAuth client encodes the joined value once.
        val authContext = mapOf(
            "client_id" to SpaceAccountConstants.SPACE_OAUTH_CLIENT_ID,
            "response_type" to "code",
            "scope" to listOf("global:Profile.View",
                "global:Profile.Edit.2",
                "global:Profile.View.Basic",
                "global:Project.View",
                "global:Project.VcsRead",
                "global:VcsRepository.Read",
                "global:Rd.Settings.View",
                "global:Rd.Workspaces.Create",
                "global:Rd.Workspaces.Manage",
                "global:Profile.PermanentTokens.Create",
                "global:Profile.PermanentTokens.Edit"
            ).joinToString(" "),
            "access_type" to "offline"
        )
        val tokenContext = mapOf(
            "grant_type" to "authorization_code",
            "client_id" to SpaceAccountConstants.SPACE_OAUTH_CLIENT_ID
        )

        val authEndpoint = "$instanceUrl/oauth/auth"
        val tokenEndpoint = "$instanceUrl/oauth/token"
        val authConfig = AuthConfiguration(
            authContext,
            tokenContext,
            authEndpoint,
            SpaceAccountConstants.SPACE_OAUTH_REDIRECT_URI,
            tokenEndpoint,
            baseUrl = instanceUrl,
            authHeader = appAuth
        )
        return initiateLogin(authConfig)
    }

    override fun tryCast(account: Account): SpaceAccount? {
        return account as? SpaceAccount
    }

    /**
     * Returns early when there are no accounts, so no session is created. coroutineScope waits
     * until every per-account child has finished. Each child catches its own failures, so one bad
     * instance does not cancel the others.
     */
    suspend fun updateOrganizationDetails() {
        if (accounts.value.isEmpty()) return

        coroutineScope {
            val session = downloadManager.createSession()
            accounts.value.forEach { spaceAccount ->
                launch(session) {
                    updateOrganizationIfRequired(spaceAccount)
                }
            }
        }
    }

    /**
     * Each account opens its own session and compares the fetched organization details with those
     * stored on the account. Nothing is written when they are equal.
     */
    private suspend fun updateOrganizationIfRequired(spaceAccount: SpaceAccount) {
        return withContext(downloadManager.createSession()) {
            val instanceUrl = spaceAccount.instanceUrl
            Logger.info("Updating organization details for: $instanceUrl")

            // Only cancellation escapes this block. Any other throwable is logged, and the stored
            // account stays as it was.
            try {
                val authorizationHeader = getAuth(spaceAccount.id).header

                val organizationDetails = spaceDetailsProvider.provideOrganizationDetails(authorizationHeader, spaceAccount.instanceUrl)

                val currentOrganizationDetails = OrganizationDetails(
                        name = spaceAccount.organizationName,
                        logoIconContent = spaceAccount.organizationLogo
                )
                if (organizationDetails == currentOrganizationDetails) return@withContext

                updateAccount(spaceAccount.id) {
                    spaceAccount.copy(
                            organizationName = organizationDetails.name,
                            organizationLogo = organizationDetails.logoIconContent
                    )
                }
            } catch (t: Throwable) {
                // If we've got an exception don't crash the app,
                // but also do not proceed with business logic
                currentCoroutineContext().ensureActive()
                Logger.warn(t, "Could not update organization details for: $instanceUrl")
            }
        }
    }
}
