/*
 * Runs an ordered list of refresh steps in a coroutine and reports progress through the status
 * flow and a derived isRefreshing flag. scheduleApplicationsListRefresh decides under a mutex
 * whether to start, using the current status and a five-minute throttle. It then cancels any
 * earlier job and launches refresh inside a duration measurement. refresh executes the steps one
 * by one and stops at the first failure.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.settings.StorageManager
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class ApplicationsRefresherImpl(
    private val storageManager: StorageManager,
    private val timeProvider: Clock,
    stepsProvider: () -> List<ApplicationsRefreshStep>,
    private val coroutineScope: CoroutineScope,
    private val idesMetrics: IDESMetrics,
) : ApplicationsRefresher {
    /**
     * The provider is called on first access, which happens when the first refresh runs, not at
     * construction.
     */
    private val steps by lazy { stepsProvider() }

    private val _status = MutableStateFlow<ApplicationsRefreshStatus>(ApplicationsRefreshStatus.Initial)
    override val status = _status.asStateFlow()

    /**
     * Sharing starts eagerly in coroutineScope, so the value follows status even with no
     * collectors; it is false until the first mapped emission.
     */
    override val isRefreshing: StateFlow<Boolean> = status
        .map { it.isRunning }
        .distinctUntilChanged()
        .stateIn(coroutineScope, SharingStarted.Eagerly, false)

    /**
     * DISTANT_PAST lets the first throttled reason pass the five-minute check.
     */
    private var myLastFeedRefresh = Instant.DISTANT_PAST
    private var refreshJob: Job? = null
    /**
     * Serializes scheduling so the status check, throttle update and job replacement happen as one
     * step.
     */
    private val mutex = Mutex()

    override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
        mutex.withLock {
            // A refresh already running for the same reason is only restarted after login or a config change
            val status = _status.value
            if (status is ApplicationsRefreshStatus.Refreshing && status.reason == reason) {
                if (reason !in listOf(ModelUpdateReason.LOGGED_IN, ModelUpdateReason.CONFIG_CHANGED)) {
                    return@withLock
                }
            }

            // A refresh scheduled at time T blocks throttled reasons until T plus 300 seconds.
            val nextTimeRefreshIsAllowed = myLastFeedRefresh.plus(
                300.seconds
            )

            // Other reasons are throttled to one refresh per five minutes
            if (reason !in listOf(ModelUpdateReason.CONFIG_CHANGED, ModelUpdateReason.USER_REQUEST, ModelUpdateReason.LOGGED_IN)
                && timeProvider.now() < nextTimeRefreshIsAllowed
            ) {
                return@withLock
            }

            if (reason in listOf(ModelUpdateReason.USER_REQUEST, ModelUpdateReason.WINDOW_SHOWN)) {
                storageManager.storage.update { it.copy(lastFeedsRefreshTime = 0L) }
            }

            // The timestamp is taken when a refresh is scheduled, so the throttle counts from the
            // start even if the job later fails or is cancelled.
            myLastFeedRefresh = timeProvider.now()

            // The earlier job is asked to cancel before its replacement is launched.
            refreshJob?.cancel()
            refreshJob = coroutineScope.launch(
                CoroutineName("Applications Refresher") + logPrefixContext("Refresh")
            ) {
                idesMetrics.measureDuration("check_updates") {
                    refresh(reason)
                }
            }
        }
    }

    private suspend fun refresh(reason: ModelUpdateReason) {
        steps.forEach { step ->
            _status.value = ApplicationsRefreshStatus.Refreshing(stepId = step.refreshStepId, reason = reason)
            val result = step.executeRefreshStep(reason)
            // On failure, the return exits refresh itself, so later steps are skipped and
            // FinishedSuccessfully is never set; with three steps, a failing second step leaves
            // Failed for that step and the third never runs.
            result.fold(
                onSuccess = {
                },
                onFailure = {
                    _status.value = ApplicationsRefreshStatus.Failed(stepId = step.refreshStepId, reason = reason, error = it)
                    return
                }
            )
        }
        _status.value = ApplicationsRefreshStatus.FinishedSuccessfully(reason)
    }
}
