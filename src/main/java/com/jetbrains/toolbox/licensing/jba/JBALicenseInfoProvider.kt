/*
 * Keeps the published license info list in step with application refreshes for the signed-in
 * account. Each Refreshing status from the refresher is handled with collectLatest, so a newer
 * status cancels work still running for an older one. Downloads run under a mutex and are
 * rate-limited by a shared refreshAfter instant.
 */
package com.jetbrains.toolbox.licensing.jba

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.licensing.LicenseInfoProviderComponentImpl
import com.jetbrains.toolbox.licensing.LicenseSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class JBALicenseInfoProvider(
    private val jbaLicenseInfoDownloader: JBALicenseInfoDownloader,
    private val accountProvider: JetBrainsAccountProvider,
    private val applicationRefresher : ApplicationsRefresher,
    private val clock: Clock,
    coroutineScope: CoroutineScope
) : LicenseInfoProviderComponentImpl(LicenseSource("jba")) {
    private val mutex = Mutex()
    /**
     * Starts in the distant past so the first refresh with an account passes the time check.
     */
    private var refreshAfter = Instant.DISTANT_PAST
    init {
        coroutineScope.launch {
            applicationRefresher.status
                .filterIsInstance<ApplicationsRefreshStatus.Refreshing>()
                .collectLatest {
                    // Without an active account the list is cleared, and neither a download nor a
                    // cooldown change happens.
                    if(accountProvider.activeAccount.value == null) {
                        _licenseInfo.emit(emptyList())
                        return@collectLatest
                    }
                    mutex.withLock {
                        // Download only on explicit request, right after login, or once the cooldown has passed
                        if (it.reason == ModelUpdateReason.USER_REQUEST || it.reason == ModelUpdateReason.LOGGED_IN || clock.now() >= refreshAfter) {
                            val newState = jbaLicenseInfoDownloader.download()
                            // A null download leaves refreshAfter unchanged, so the next refresh
                            // tries again instead of waiting out the cooldown.
                            if (newState != null) {
                                // For example, a success at minute 0 blocks timed refreshes until
                                // minute 40, though user requests and logins still download at
                                // once.
                                refreshAfter = clock.now() + COOLDOWN_DURATION
                                _licenseInfo.emit(newState.assets.flatMap { it.toLicenseInfos() })
                            }
                        }
                    }
                }
        }
    }

}
