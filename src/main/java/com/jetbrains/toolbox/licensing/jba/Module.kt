/*
 * Registers the license-info downloader and provider as Koin singletons. The provider is built
 * from the downloader plus the account provider, applications refresher, clock and coroutine
 * scope, all resolved from the container.
 */
package com.jetbrains.toolbox.licensing.jba

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.licensing.LicenseInfoProviderComponent
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import org.koin.dsl.bind
import org.koin.dsl.module

val licensesJbaModule = module {
    single {
        JBALicenseInfoDownloader(get<DownloadManager>(), get<JetBrainsAccountConfig>())
    }

    // The explicit type parameter keys this definition as JBALicenseInfoProvider, and bind also
    // makes the same single instance resolvable as LicenseInfoProviderComponent.
    single<JBALicenseInfoProvider> {
        JBALicenseInfoProvider(
            get<JBALicenseInfoDownloader>(),
            accountProvider = get<JetBrainsAccountProvider>(),
            applicationRefresher = get<ApplicationsRefresher>(),
            clock = get<Clock>(),
            coroutineScope = get<CoroutineScope>()
        )
    }.bind(LicenseInfoProviderComponent::class)
}
