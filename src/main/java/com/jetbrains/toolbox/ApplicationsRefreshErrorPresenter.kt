/*
 * Turns failed application refreshes into an error snackbar whose text depends on the proxy
 * settings. It watches the refresher's status for as long as the given scope lives. Only failures
 * from user requests produce a message, and it is built from the settings and language current at
 * that moment. Choosing the snackbar's primary action schedules another user-requested refresh.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

class ApplicationsRefreshErrorPresenter(
    applicationsRefresher: ApplicationsRefresher,
    settingsManager: SettingsManager,
    snackbarManager: SnackbarManager,
    i18n: StateFlow<I18n>,
    coroutineScope: CoroutineScope,
) {
    /**
     * Picks the hint from the proxy type. For example, HTTP with host "proxy" and port 8080 adds
     * "proxy:8080". A blank host falls back to the generic proxy hint.
     */
    private fun ProxySettings.getThisProxyConnectionError(i18n: I18n) =
        when (type) {
            ProxyType.Disabled -> i18n.tr("Cannot connect to server. Information may be outdated.")
            ProxyType.System, ProxyType.Automatic -> i18n.tr("Cannot connect to server. Information may be outdated. Check proxy settings.")
            ProxyType.HTTP, ProxyType.SOCKS -> {
                if (host.isBlank()) {
                    i18n.tr("Cannot connect to server. Information may be outdated. Check proxy settings.")
                } else {
                    i18n.tr(
                        "Cannot connect to server. Information may be outdated. Check proxy at {{proxyAddress}}",
                        Pair("proxyAddress", "$host:$port"),
                    )
                }
            }
        }

    init {
        coroutineScope.launch {
            // Because && binds tighter than ||, this keeps user-requested failures plus every
            // Refreshing status. A new Refreshing status makes collectLatest cancel the block
            // still handling an earlier failure.
            applicationsRefresher.status
                .filter { it is ApplicationsRefreshStatus.Failed && it.reason == ModelUpdateReason.USER_REQUEST || it is ApplicationsRefreshStatus.Refreshing }
                .collectLatest { status ->
                    if (status is ApplicationsRefreshStatus.Failed) {
                        val proxySettings = settingsManager.settings.value.proxy
                        val errorMessage = proxySettings.getThisProxyConnectionError(i18n.value)
                        val snackbarInfo = snackbarManager.updateError(errorMessage)
                        val result = snackbarManager.showSnackbar(snackbarInfo)
                        if (result == SnackbarResult.PrimaryAction) {
                            // Launched in the outer scope because the retry's own Refreshing
                            // status can cancel this collectLatest block.
                            coroutineScope.launch {
                                applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
                            }
                        }
                    }
                }
        }
    }
}
