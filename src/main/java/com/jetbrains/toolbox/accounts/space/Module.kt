/*
 * Registers the Space account services as Koin singletons, several also bound to broader
 * interfaces that other code looks up. Token storage starts with the keychain-backed auth manager
 * named "space", which refreshes tokens through SpaceTokenRefresher. The account provider then
 * wraps that manager in a caching layer. The provider's interceptor is exposed as an
 * AuthInterceptor, so requests and account state come from one provider instance.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.TokenRefresher
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val accountsSpaceModule = module {
    // Also bound as ServiceGenerator, so code that asks for the general generator type receives
    // this Space instance.
    single<SpaceServiceGenerator> {
        val accountProvider: SpaceAccountProvider = get()
        val instanceVerifier: SpaceInstanceVerifier = get()
        val protocolHandler: UrlHandler = get()
        val scope: CoroutineScope = get()
        SpaceServiceGeneratorImpl(accountProvider, instanceVerifier, protocolHandler, scope)
    } bind ServiceGenerator::class

    single<SpaceInstanceVerifier> {
        SpaceInstanceVerifier(get())
    }

    single<SpaceLoginProtocolHandler> {
        SpaceLoginProtocolHandler(get())
    } bind ProtocolHandler::class

    single<SpaceDetailsProvider> {
        SpaceDetailsProvider
    }

    // The "space" qualifier keeps this apart from other AuthManager bindings of the same generic
    // type; the account provider below requests it by this name.
    single<AuthManager<SpaceAccount, OAuthSecureToken>>(named("space")) {
        val keychain: Keychain = get()
        val downloadManager: BasicDownloadManager = get()
        val tokenRefresher: TokenRefresher<SpaceAccount, OAuthSecureToken> = SpaceTokenRefresher(downloadManager, get())
        val secureToken: KSerializer<OAuthSecureToken> = OAuthSecureToken.serializer()
        KeychainAuthManager("Space", keychain, tokenRefresher, secureToken, get())
    }

    single {
        val clientProvider: ClientProvider = get()
        val downloadManager: BasicDownloadManager = get()
        val clock: Clock = get()
        val detailsProvider: SpaceDetailsProvider = get()
        val applicationsRefresher: ApplicationsRefresher = get()
        // The caching wrapper is built inline instead of being registered, so only this provider
        // instance holds it.
        val authManager: AuthManager<SpaceAccount, OAuthSecureToken> = CachingAuthManager(get(named("space")), false, get())
        SpaceAccountProviderImpl(clientProvider, downloadManager, clock, detailsProvider, applicationsRefresher, authManager, get())
    }.binds(arrayOf(SpaceAccountProvider::class, AccountProvider::class))

    // Resolving this creates the account provider singleton if needed; the interceptor is
    // registered both under "space" and unqualified.
    single<AuthInterceptor>(named("space")) {
        get<SpaceAccountProvider>().interceptor
    } bind AuthInterceptor::class
}
