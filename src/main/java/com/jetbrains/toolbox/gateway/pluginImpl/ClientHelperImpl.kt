/*
 * Installs the IDE client that matches a host IDE version and reports how far each environment's
 * client installations have got. prepareClient converts the version, asks the counterpart manager
 * to install it and, if an install is under way, follows the tool's state until it settles. While
 * following, it pushes per-channel progress into a ProgressHolder. Each push or wipe emits the
 * environment id on a shared flow. A collector launched at construction then recomputes that
 * environment's status for the ClientProgressAggregator. connectToIde only registers a connection
 * request in the background.
 */
package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequest
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

internal class ClientHelperImpl(
    private val providerId: String,
    private val toolCounterpartManager: ToolCounterpartManager,
    private val toolStateManager: ToolStateManager,
    private val ideConnectionRequestHandler: IdeConnectionRequestHandler,
    internal val clientProgressAggregator: ClientProgressAggregator,
    internal val clientProgressUpdatePeriod: Duration = 200.milliseconds,
    private val coroutineScope: CoroutineScope
) : ClientHelper {

    /**
     * Shared between the installation-tracking coroutines, which write it, and UpdatesCollector,
     * which reads it.
     */
    internal val progressHolder = ProgressHolder()

    init {
        // The collector receives this coroutine's scope, so the jobs it launches are children of
        // this collection.
        coroutineScope.launch {
            progressHolder.updates.collect(UpdatesCollector(this@ClientHelperImpl,this))
        }
    }

    override suspend fun prepareClient(environmentId: String, hostIdeVersion: String) {
        val toolCounterpart = hostIdeVersion.convertIdeVersion()
        // install yields null or a pair; only an install in progress is tracked, and this call
        // suspends until tracking ends.
        toolCounterpartManager.install(toolCounterpart)?.let { (isInstalling, channelId) ->
            if (isInstalling) {
                trackInstallationProgress(DevEnvironmentId(DevEnvironmentProviderId(providerId), environmentId), channelId)
            }
        }
    }

    /**
     * Collects the tool state until it is idle or terminal. At the end it stops any progress job
     * and removes this channel from the holder, so the environment no longer counts it as
     * installing.
     */
    private suspend fun trackInstallationProgress(devEnvironmentId: DevEnvironmentId, channelId: ChannelId) {
        var progressJob: Job? = null
        toolStateManager.getInstalledTool(channelId).mapState { it?.state }.takeWhile {
            when (it) {
                // An unknown tool keeps collection going without pushing anything; the return
                // skips the idle/terminal check below.
                null -> return@takeWhile true
                is ToolDescription.Companion.State.Updating -> {
                    // The previous job is stopped and joined first, so two jobs never report
                    // values for the same channel at once.
                    progressJob?.cancelAndJoin()
                    val progress = it.progressState
                    if (progress == null) {
                        // A null value keeps the channel counted as installing but leaves it out
                        // of the average, which shows as indefinite progress.
                        progressHolder.pushProgress(devEnvironmentId, channelId, null)
                    } else {
                        // Progress values are reported from a separate coroutine
                        progressJob = coroutineScope.launch {
                            // When the finished flag turns true, the channel is reset to null and
                            // the job cancels itself. collectLatest restarts the value sampling
                            // each time the flag changes.
                            progress.state.mapState(ProgressState::isFinished).collectLatest { finished ->
                                if (finished == true) {
                                    progressHolder.pushProgress(devEnvironmentId, channelId, null)
                                    cancel()
                                }
                                // Values reach the holder at most once per
                                // clientProgressUpdatePeriod, 200 ms by default, or unsampled when
                                // the period is zero.
                                progress.value.safeSample(clientProgressUpdatePeriod).collectLatest { value ->
                                    progressHolder.pushProgress(devEnvironmentId, channelId, value)
                                }
                            }
                        }
                    }
                }

                else -> {
                    // Any other state clears the channel's value to null after stopping the
                    // progress job.
                    progressJob?.cancelAndJoin()
                    progressHolder.pushProgress(devEnvironmentId, channelId, null)
                }
            }
            // The state that ends collection has already been handled by the when above.
            !it.isIdle() && !it.isTerminal()
        }.collect()
        progressJob?.cancelAndJoin()
        progressHolder.wipeProgress(devEnvironmentId, channelId)
    }

    /**
     * Takes the text after the first hyphen as the build number, e.g. "IU-233.1234" gives
     * "233.1234". Without a hyphen, split returns one element and [1] throws
     * IndexOutOfBoundsException.
     */
    private fun String.convertIdeVersion(): ToolCounterpart {
        val buildNumber = this.split("-", limit = 2)[1]
        return ToolCounterpart.IntelliJToolCounterpart.create(BuildNumber(buildNumber))
    }

    override fun connectToIde(environmentId: String, ideVersionHint: String?, projectPathHint: String?) {
        val devEnvironmentId = DevEnvironmentId(DevEnvironmentProviderId(providerId), environmentId)
        // Returns at once; registration runs later in the scope.
        coroutineScope.launch {
            ideConnectionRequestHandler.registerIdeConnectionRequest(IdeConnectionRequest(devEnvironmentId, ideVersionHint, projectPathHint))
        }
    }

    /**
     * sample requires a positive period, so a zero period passes the flow through unchanged.
     */
    internal fun <T> Flow<T>.safeSample(period: Duration): Flow<T> =
        if (period == Duration.ZERO) this
        else this.sample(period)

    class ProgressHolder {
        // Immutable snapshot of one environment, holding each channel's latest value and a floor
        // for the total.
        private data class EnvironmentState(
            val progresses: Map<ChannelId, Float?>,
            val minProgress: Float = 0f,
        ) {
            val totalProgress: Float? by lazy {
                // Averages the non-null values, never below minProgress, and is null when no
                // channel has a value. Example: {a=0.4, b=null} gives 0.4; if b then pushes 0.0,
                // the average of 0.2 is lifted to the floor 0.4.
                progresses.values.filterNotNull().takeIf { it.isNotEmpty() }?.average()?.toFloat()?.coerceAtLeast(minProgress)
            }

            constructor(channelId: ChannelId, value: Float?) : this(mapOf(channelId to value))

            fun hasProgress(): Boolean = progresses.isNotEmpty()

            /**
             * The floor becomes the previous total, so the reported progress never drops while
             * channels remain.
             */
            fun withProgress(channelId: ChannelId, progress: Float?): EnvironmentState = copy(
                progresses = progresses + (channelId to progress),
                minProgress = totalProgress ?: 0f,
            )

            fun without(channelId: ChannelId): EnvironmentState {
                val newProgresses = progresses - channelId
                return copy(
                    progresses = newProgresses,
                    minProgress = if (newProgresses.isEmpty()) 0f else minProgress
                )
            }
        }

        // compute updates each key atomically, as several tracking coroutines may push for the
        // same environment.
        private val progresses = ConcurrentHashMap<DevEnvironmentId, EnvironmentState>()

        // Ids emitted before the collector subscribes are replayed to it. Emitters suspend only
        // when the collector lags by 1024 ids.
        private val _updates = MutableSharedFlow<DevEnvironmentId>(replay = 1024)
        val updates: SharedFlow<DevEnvironmentId> = _updates

        fun hasInstallingClients(devEnvironmentId: DevEnvironmentId): Boolean {
            return progresses[devEnvironmentId]?.hasProgress() ?: false
        }

        fun getProgress(devEnvironmentId: DevEnvironmentId): Float? {
            return progresses[devEnvironmentId]?.totalProgress
        }

        suspend fun pushProgress(devEnvironmentId: DevEnvironmentId, channelId: ChannelId, progress: Float?) {
            // The first push for an environment creates its state.
            progresses.compute(devEnvironmentId) { _, prev -> prev?.withProgress(channelId, progress) ?: EnvironmentState(channelId, progress) }
            _updates.emit(devEnvironmentId)
        }

        suspend fun wipeProgress(devEnvironmentId: DevEnvironmentId, channelId: ChannelId) {
            // Wiping an unknown environment leaves it absent; otherwise the entry stays, possibly
            // with no channels.
            progresses.compute(devEnvironmentId) { _, prev -> prev?.without(channelId) }
            _updates.emit(devEnvironmentId)
        }
    }
}

// Restarts the progress reporting of an environment on each of its updates
private class UpdatesCollector(private val service: ClientHelperImpl, private val scope: CoroutineScope): FlowCollector<DevEnvironmentId> {

    /**
     * Touched only from emit, which the flow calls one value at a time.
     */
    private val jobs = mutableMapOf<DevEnvironmentId, Job>()
    override suspend fun emit(value: DevEnvironmentId) {
        with(jobs) {
            // Only the newest recomputation for an environment is kept; the older one is
            // cancelled.
            this[value]?.cancel()
            put(value, scope.launch {
                service.clientProgressAggregator.trackEnvironment(value, service.progressHolder)
            })
        }
    }

}

/**
 * Publishes what [holder] knows of the environment's client installations: their joint progress, an
 * indefinite one while none reports a value, and none when nothing installs.
 */
internal fun ClientProgressAggregator.trackEnvironment(devEnvironmentId: DevEnvironmentId, holder: ClientHelperImpl.ProgressHolder) {
    // Absent when no channel is listed, Value when any channel has a number, and Indefinite
    // otherwise.
    updateProgress(devEnvironmentId, when {
        !holder.hasInstallingClients(devEnvironmentId) -> ClientProgressAggregator.ClientProgressStatus.Absent
        else -> holder.getProgress(devEnvironmentId)?.let { ClientProgressAggregator.ClientProgressStatus.Value(it) }
            ?: ClientProgressAggregator.ClientProgressStatus.Indefinite
    })
}
