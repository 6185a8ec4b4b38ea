/*
 * Wires the enterprise account stack into Koin dependency injection. The keychain module supplies
 * the inner AuthManager under the "enterprise" qualifier. The main module wraps it in a
 * CachingAuthManager and an OverriddenAuthManager driven by the enterprise config, and publishes
 * the result as "enterprise-overridden". The account provider and the token refresh scheduler both
 * resolve that single instance, so they share one cache. The provider's interceptor is also
 * exposed for network code.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.TokenRefreshScheduler
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val accountsEnterpriseModule = module {
    // Keychain-backed auth manager wrapped in a cache, then overridable by the enterprise config
    single<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise-overridden")) {
        val enterpriseConfig = get<EnterpriseConfigManager>().config
        // This is resolved from accountsEnterpriseKeychainAuthManagerModule, so both modules must
        // be loaded or the lookup fails when this definition is first created.
        val auth: AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken> = get(named("enterprise"))
        val cache = CachingAuthManager(auth, true, get<CoroutineScope>())
        OverriddenAuthManager(enterpriseConfig, cache, get<CoroutineScope>())
    }
    // One shared provider, reachable through either of the two bound interface types.
    single {
        ToolboxEnterpriseAccountProviderImpl(
            downloadManager = get(),
            clock = get(),
            enterpriseConfigManager = get(),
            clientProvider = get(),
            authManager = get(named("enterprise-overridden")),
            coroutineScope = get(),
        )
    } binds arrayOf(
        ToolboxEnterpriseAccountProvider::class,
        AccountProvider::class,
    )
    // Resolving this creates the provider if needed; the interceptor is registered under the
    // qualifier and also as plain AuthInterceptor.
    single<AuthInterceptor>(named("enterprise")) { get<ToolboxEnterpriseAccountProvider>().interceptor } bind AuthInterceptor::class

    // createdAtStart builds the scheduler when Koin starts, which eagerly resolves the provider
    // and the whole auth chain.
    single(named("enterprise"), createdAtStart = true) {
        TokenRefreshScheduler(
            accountProvider = get<ToolboxEnterpriseAccountProvider>(),
            authManager = get<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise-overridden")),
            clock = get(),
            coroutineScope = get<CoroutineScope>(),
        )
    }
}

val accountsEnterpriseKeychainAuthManagerModule = module {
    single<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise")) {
        val secureKeychain: Keychain = get()
        val downloadManager: BasicDownloadManager = get()
        // The second argument resolves to the Clock that the refresher's constructor expects.
        val refresher = ToolboxEnterpriseTokenRefresher(downloadManager, get())
        KeychainAuthManager(
            serviceId = "Enterprise",
            keychain = secureKeychain,
            tokenRefresher = refresher,
            tokenSerializer = OAuthSecureToken.serializer(),
            clock = get(),
        )
    }
}
