/*
 * Koin modules that wire up JetBrains Account support: the account config, the account provider
 * and its auth interceptor. The provider needs an AuthManager qualified as "jba", and only the
 * keychain module declares one. Both modules must therefore be loaded before the provider is first
 * resolved. The provider wraps that keychain manager in a CachingAuthManager.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.network.AuthInterceptor
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.bind
import org.koin.dsl.module

val accountsJbaModule = module {
    single<JetBrainsAccountConfig> {
        // The coroutine scope is requested by its explicit type, while the first two arguments are
        // inferred from the constructor.
        JetBrainsAccountConfig(get(), get(), get<CoroutineScope>())
    }

    single<JetBrainsAccountProvider> {
        JetBrainsAccountProviderImpl(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            CachingAuthManager(get<AuthManager<JetBrainsAccount, JetBrainsAccountSecureToken>>(named("jba")), false, get()),
            get()
        )
    } binds arrayOf(JetBrainsAccountProvider::class, AccountProvider::class)

    // This binding does not build a new interceptor: it returns the interceptor of the provider
    // singleton. It is reachable by the "jba" qualifier and also as a plain AuthInterceptor.
    single<AuthInterceptor>(named("jba")) {
        get<JetBrainsAccountProvider>().interceptor
    } bind AuthInterceptor::class
}



val accountsJbaKeychainAuthManagerModule = module {
    // Each time a refresh is needed, the keychain manager uses the JetBrainsAccountTokenRefresher
    // built here, and it stores tokens with the JetBrainsAccountSecureToken serializer.
    single<AuthManager<JetBrainsAccount, JetBrainsAccountSecureToken>>(named("jba")) {
        KeychainAuthManager(
            "JetBrains Account",
            get(),
            JetBrainsAccountTokenRefresher(get(), get(), get()),
            JetBrainsAccountSecureToken.serializer(),
            get()
        )
    }
}
