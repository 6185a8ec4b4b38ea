/*
 * Starts four coroutines on the given scope when the object is built, and each asks the
 * applications refresher to reload the applications list on its own trigger. The triggers are the
 * feed refresh interval setting, debounced login/logout events, the window being shown, and a
 * change of active account id. Two paths zero lastFeedsRefreshTime in stored state before
 * scheduling: the auth event handler when an account is active, and the account id watcher.
 */
package com.jetbrains.toolbox

import com.jetbrains.JBR
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

class ApplicationManagerImpl(
    storageManager: StorageManager,
    backgroundTaskScheduler: BackgroundTaskScheduler,
    accountManager: AccountManager,
    applicationRefresher: ApplicationsRefresher,
    vmOptionsSynchronizer: VmOptionsSynchronizer,
    windowManager: WindowManager,
    settings: StateFlow<SelfSettings>,
    coroutineScope: CoroutineScope
) {

    init {
        coroutineScope.launch {
            // distinctUntilChanged ignores settings changes that keep the same interval.
            // collectLatest cancels the previous block when a new interval arrives. Each new
            // interval, including the first, also schedules one immediate refresh.
            settings.map { it.internal.feedRefreshInterval }.distinctUntilChanged().collectLatest { refreshPeriod ->
                applicationRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
                // The relaxed schedule gets the interval and twice the interval, e.g. 30 and 60
                // minutes for a 30-minute setting.
                backgroundTaskScheduler.runRepeatingTask(
                    BackgroundTaskScheduler.TaskSchedule.Strict(refreshPeriod),
                    BackgroundTaskScheduler.TaskSchedule.Relaxed(refreshPeriod, refreshPeriod * 2),
                    refreshPeriod
                ) {
                    Logger.info("Feeds refresh called from Timer")

                    // Only timer-driven refreshes are gated on the connection, not the refresh
                    // scheduled above.
                    if (Win32Integration.isUnrestrictedConnection()) {
                        applicationRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
                    } else {
                        Logger.info("The connection is not unrestricted, skipping feed refresh")
                    }
                }
            }
        }

        coroutineScope.launch(SupervisorJob() + Dispatchers.IO + CoroutineName("ApplicationManager.authEvent")) {
            // debounce keeps only the last auth event of a burst arriving less than one second
            // apart.
            accountManager.authEvent.debounce(1.seconds).collectLatest {
                Logger.debug("Refreshing application list on login/logout")
                // The stored time is reset only when an account is active after the event, so a
                // logout schedules a refresh without the reset.
                if (accountManager.jba.activeAccount.value != null) {
                    storageManager.storage.update { it.copy(lastFeedsRefreshTime = 0L) }
                }

                applicationRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
            }
        }

        coroutineScope.launch {
            // drop(1) skips the first emitted window state, so only later changes trigger work.
            windowManager.windowState.drop(1).collectLatest {
                if (it == WindowState.Shown) {
                    Logger.info("Refreshing feed on window open")
                    applicationRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.WINDOW_SHOWN)
                    vmOptionsSynchronizer.synchronize()
                } else {
                    // trigger two full GCs
                    delay(10.seconds)
                    JBR.getSystemUtils().fullGC()
                    delay(10.minutes)
                    JBR.getSystemUtils().fullGC()
                }
            }
        }

        coroutineScope.launch {
            accountManager.jba.activeAccount.onChange { previous, next ->
                if (previous?.id != next?.id) {
                    storageManager.storage.update { it.copy(lastFeedsRefreshTime = 0L) }
                    applicationRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
                }
            }
        }
    }
}
