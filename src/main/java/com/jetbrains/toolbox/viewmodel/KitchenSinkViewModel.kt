/*
 * Backs a test and demo screen: UI controls read and write the public MutableStateFlow switches
 * directly, and action methods forward to injected window, popup, storage, notification, IDE
 * service and account objects. Most actions launch a coroutine on the injected scope, so they
 * return at once and their work runs later; exceptions are caught only in ideServicesSignOut. The
 * only state read across calls is notificationStatus, which sendNotification reads when it is
 * called.
 */
package com.jetbrains.toolbox.viewmodel

import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitService
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.getPrimordial
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.ui.views.DataLoadingState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class KitchenSinkViewModel(
    private val windowManager: WindowManager,
    private val storageManager: StorageManager,
    private val popupWindows: PopupWindows,
    private val testWindows: TestWindowsProvider,
    val discoveryService: DiscoveryService,
    private val clientProvider: StationServicesClientProvider,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val scope: CoroutineScope,
    toolManager: ToolViewManager,
    private val notifications: Notifications,
) {
    /**
     * Exposes only the tool list from the tool manager's installed state; mapState keeps the
     * result a StateFlow, so readers get the current list synchronously.
     */
    val installedTools: StateFlow<List<InstalledToolViewState>> =
        toolManager.toolsList().installed.mapState { it.tools }

    /** What the next [sendNotification] tells: loaded data and an empty result as info, a failure as an error. */
    var notificationStatus: DataLoadingState<String> = DataLoadingState.Good("Notification from the kitchen sink")

    // The station strip demo's switches and states.
    val dataLoadingState = MutableStateFlow<DataLoadingState<String>>(DataLoadingState.Loading)
    val showKotlinJvm = MutableStateFlow(true)
    val showStripsButton = MutableStateFlow(true)
    val showKotlinJs = MutableStateFlow(false)
    val enableItemSelector = MutableStateFlow(false)
    val enableStatusAnimation = MutableStateFlow(true)
    val successAnimationDuration = MutableStateFlow<Duration>(2.seconds)

    // IDE Services demo: whether requests use a namespace, and whether they are paused.
    val useNamespace = MutableStateFlow(false)
    val paused = MutableStateFlow(false)

    /**
     * update applies the flip atomically, so two quick calls from different threads still toggle
     * twice rather than losing one change.
     */
    fun pauseResume() = paused.update { !it }

    /** Sends [notificationStatus] through the program's notifications. */
    fun sendNotification() {
        // Captured before launching, so a change to notificationStatus after this call does not
        // alter the message that is sent.
        val status = notificationStatus
        scope.launch {
            when (status) {
                // Loading is an object, so it is compared by equality rather than with is, and it
                // has no text of its own to show.
                DataLoadingState.Loading -> notifications.showInfoMessage("Loading…")
                is DataLoadingState.Good -> notifications.showInfoMessage(status.content)
                is DataLoadingState.NoData -> notifications.showInfoMessage(status.message)
                is DataLoadingState.Bad -> notifications.showErrorMessage(status.message)
            }
        }
    }

    fun resetOnboarding() {
        // Replaces the stored settings with a copy whose onboarding is Onboarding.empty; update
        // keeps every other field and applies the change atomically.
        storageManager.storage.update { storage ->
            storage.copy(
                onboarding = Onboarding.empty,
            )
        }
    }

    fun showBasicPopup() {
        popupWindows.showDummyPopup()
    }

    fun showTestWindow() {
        testWindows.showTestWindow()
    }

    fun showTestDialog() {
        testWindows.showTestDialog()
    }

    fun showIdeProjectPopup(channelId: ChannelId) {
        popupWindows.showProjectPopup(channelId)
    }

    /**
     * Calls the IDE Shutdown service.
     */
    fun servicesIdeShutdown(connection: IdeConnection) {
        scope.launch {
            // The client is looked up for the given connection on every call.
            val client = clientProvider.clientFor(connection)
            val ideExitServiceMetaInfo = IdeExitService
            val request = IdeExitRequest(true, false, false)
            client.request(ideExitServiceMetaInfo, request)
        }
    }
    fun hideAndShowWidget() {
        scope.launch {
            windowManager.hideWindow()
            // The window stays hidden for 3 seconds before it is shown again; this runs in the
            // coroutine, so the caller is not blocked.
            delay(3.toDuration(DurationUnit.SECONDS))
            windowManager.showWindow()
        }
    }

    fun ideServicesSignOut() {
        scope.launch {
            // With no active account, the coroutine ends without calling logout.
            val activeAccount = enterpriseAccountProvider.activeAccount.value ?: return@launch
            try {
                enterpriseAccountProvider.logout(activeAccount.id)
            } catch (exception: Exception) {
                // If this coroutine was cancelled, ensureActive throws CancellationException, so
                // cancellation ends the coroutine instead of being logged as a failed sign-out.
                currentCoroutineContext().ensureActive()
                Logger.error(exception, "Cannot sign out from IDE Services organization")
            }
        }
    }


    /**
     * Queues a block to run on the primordial dispatcher.
     */
    fun queueOnMainThread(block: Runnable) {
        // The block runs on the dispatcher returned by getPrimordial; the call returns before the
        // block runs.
        scope.launch(Dispatchers.getPrimordial()) {
            block.run()
        }
    }
}
