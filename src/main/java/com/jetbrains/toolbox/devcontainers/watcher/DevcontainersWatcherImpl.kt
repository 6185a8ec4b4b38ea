/*
 * Discovers devcontainers by polling Docker for containers carrying a devcontainer label and
 * publishes them as a list in a state flow. Each newly seen container gets its own child coroutine
 * scope. In that scope a repeating inspection feeds one state flow, and a second state flow turns
 * each inspection into a config parsed from a file inside the container. Containers that stop
 * appearing in a listing are dropped from the map and their scope is cancelled, which stops their
 * inspection and parsing. The polling delay backs off on repeated listing failures and resets
 * after a success.
 */
package com.jetbrains.toolbox.devcontainers.watcher

import com.jetbrains.toolbox.devcontainers.ConfigParseResult
import com.jetbrains.toolbox.devcontainers.DevcontainerConfig
import com.jetbrains.toolbox.devcontainers.InspectContainerResult
import com.jetbrains.toolbox.docker.ContainerInspectRecord
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.docker.getFileContentFromContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.logPrefixContext
import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.DevcontainerImpl
import com.jetbrains.toolbox.docker.ContainerLsFilter
import java.util.concurrent.ConcurrentHashMap
import kotlin.ranges.coerceAtMost
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first

/**
 * Delay between listings after a success, and also the first delay after a failure.
 */
private val USUAL_CONTAINERS_POLL_INTERVAL = 10.seconds

/**
 * Upper bound for the doubled delay after repeated failures, giving 10, 20, 40, 80, 80 seconds.
 */
private val MAXIMUM_CONTAINERS_POLL_INTERVAL = 80.seconds

/**
 * Foreground interval at which each container is re-inspected.
 */
private val INSPECT_CONTAINER_INTERVAL = 5.seconds

/**
 * mapLatest cancels a parse still running when a newer inspection arrives. The suspending stateIn
 * waits for the first mapped value, so the caller resumes only once an initial result exists.
 */
@OptIn(ExperimentalCoroutinesApi::class)
private suspend fun CoroutineScope.parseConfig(
    dockerEngine: DockerEngine,
    inspectionFlow: StateFlow<InspectContainerResult>
): StateFlow<ConfigParseResult> =
    inspectionFlow.mapLatest { inspectionResult ->
        when (inspectionResult) {
            InspectContainerResult.Initial -> ConfigParseResult.Initial
            is InspectContainerResult.Failed -> ConfigParseResult.InspectionFailed
            is InspectContainerResult.Success -> {
                // Any exception from reading or decoding the config file becomes a ParsingError
                // carrying its message, so one broken config does not end the flow.
                try {
                    parseConfig(dockerEngine, inspectionResult.content).also {
                        Logger.trace("Successfully parsed devcontainers config file")
                    }
                } catch (cause: Exception) {
                    Logger.trace("Failed to parse devcontainer config file: $cause")
                    ConfigParseResult.ParsingError(cause.localizedMessage ?: cause.toString())
                }
            }
        }
    }.stateIn(this)

/**
 * Extra keys in a config file are skipped instead of failing the decode.
 */
private val json = Json {
    ignoreUnknownKeys = true
}

/**
 * A blank id or a missing or empty config path returns InvalidConfiguration. Otherwise the file
 * named by that path is read from inside the container and decoded, and read or decode errors are
 * thrown to the caller.
 */
private suspend fun parseConfig(
    dockerEngine: DockerEngine,
    dockerInspectItem: ContainerInspectRecord
): ConfigParseResult {

    val containerId = dockerInspectItem.id
    if (containerId.isBlank()) {
        return ConfigParseResult.InvalidConfiguration("Container id is blank in `docker inspect` response")
    }

    val configPath = dockerInspectItem.config.env["DEVCONTAINER_CONFIG_PATH"]

    if (configPath.isNullOrEmpty()) {
        Logger.trace("DEVCONTAINER_CONFIG_PATH env is absent in Docker container $containerId")
        return ConfigParseResult.InvalidConfiguration("DEVCONTAINER_CONFIG_PATH env is absent")
    }

    Logger.trace("DEVCONTAINER_CONFIG_PATH env is set to $configPath in Docker container $containerId")

    val configFileContent = dockerEngine.getFileContentFromContainer(containerId, configPath)
    Logger.trace { "Devcontainer config file content: $configFileContent" }

    val config = json.decodeFromString(DevcontainerConfig.serializer(), configFileContent)

    return ConfigParseResult.Success(config)
}

/**
 * Only containers with this label are listed.
 */
private const val DEVCONTAINER_LABEL_KEY = "com.intellij.devcontainer.id" //NON-NLS

internal class DevcontainersWatcherImpl(
    private val dockerEngine: DockerEngine,
    private val backgroundTaskScheduler: BackgroundTaskScheduler,
    coroutineScope: CoroutineScope,
) : DevcontainersWatcher {
    /**
     * Runs on the IO dispatcher under a supervisor job, so one failing child coroutine does not
     * cancel its siblings.
     */
    private val childWatcherScope = coroutineScope + SupervisorJob() + Dispatchers.IO + CoroutineName("DevcontainersWatcher")
    /**
     * Devcontainers by container id; entries are kept across polls so each container keeps the
     * same object and flows.
     */
    private val devcontainers = ConcurrentHashMap<String, DevcontainerImpl>()
    /**
     * Per-container scopes by id, cancelled when the container leaves the listing.
     */
    private val containerScopes = ConcurrentHashMap<String, CoroutineScope>()
    /**
     * Read and written only inside the polling loop, where it picks the next delay and the log
     * level for errors.
     */
    private var watcherState: WatcherState = WatcherState.Initial
    private val _state: MutableStateFlow<List<DevcontainerImpl>> = MutableStateFlow(emptyList())
    override val state: StateFlow<List<Devcontainer>>
        get() = _state

    init {
        Logger.debug("Starting devcontainers watcher")
        childWatcherScope.launch(logPrefixContext("Docker watcher")) {
            while (true) {
                try {
                    // Wait until the background state is off before polling
                    backgroundTaskScheduler.backgroundState.first { !it }
                    Logger.trace("Looking for devcontainers")
                    val containers = dockerEngine.listContainers(
                        true,
                        listOf(ContainerLsFilter.Label(DEVCONTAINER_LABEL_KEY)),
                    )
                        .map { containerLsRawResult ->
                            devcontainers.getOrPut(containerLsRawResult.id) {
                                // A plain Job parented to the polling coroutine, so cancelling it
                                // stops only this container's flows. Creation suspends until the
                                // first inspection and parse have produced values, since both use
                                // the suspending stateIn.
                                val containerScope = this + Job(coroutineContext[Job])
                                containerScopes[containerLsRawResult.id] = containerScope
                                val inspectInfoFlow = containerScope.createInspectInfoFlow(
                                    dockerEngine,
                                    containerLsRawResult.id,
                                    INSPECT_CONTAINER_INTERVAL,
                                )
                                val configFlow = containerScope.parseConfig(dockerEngine, inspectInfoFlow)
                                DevcontainerImpl(
                                    containerLsRawResult.id,
                                    containerLsRawResult.names.orEmpty(),
                                    inspectInfoFlow,
                                    configFlow,
                                )
                            }
                        }
                    Logger.trace(if (containers.isEmpty()) "No devcontainers found" else "Devcontainers found: $containers")
                    // Identity comparison works because getOrPut returns the stored instance. For
                    // example, if the map holds a and b and the listing returns b and c, then c is
                    // added, a is removed and its scope cancelled, and the state becomes [b, c].
                    val removedIds = devcontainers.filterValues { devcontainer -> containers.none { it === devcontainer } }.keys
                    removedIds.forEach { id ->
                        devcontainers.remove(id)
                        containerScopes.remove(id)?.cancel()
                    }
                    _state.value = containers
                    watcherState = watcherState.onSuccess()
                } catch (e: Exception) {
                    // Logs at debug on the first failure and on a failure right after a success,
                    // and at trace for each further consecutive failure.
                    when (watcherState) {
                        WatcherState.Initial -> {
                            Logger.debug(e, "Failed to start watching for Devcontainers")
                        }

                        WatcherState.Success -> {
                            Logger.debug(e, "Error listing Devcontainers")
                        }

                        is WatcherState.Failure -> {
                            Logger.trace(e, "Error listing Devcontainers")
                        }
                    }
                    watcherState = watcherState.onFailure()
                }
                // Waits the interval chosen by the state just updated: 10 seconds after a success,
                // or the current backoff after a failure.
                delay(watcherState.pollAttemptDelay)
            }
        }
    }

    /**
     * onSuccess always returns Success. onFailure moves to a Failure whose delay starts at the
     * usual interval and doubles on each further failure, capped at the maximum.
     */
    private sealed interface WatcherState {
        val pollAttemptDelay: Duration
        fun onFailure(): WatcherState

        fun onSuccess(): WatcherState {
            return Success
        }

        data object Initial : WatcherState {
            override val pollAttemptDelay: Duration = Duration.ZERO
            override fun onFailure(): WatcherState {
                return Failure(USUAL_CONTAINERS_POLL_INTERVAL)
            }
        }

        data object Success : WatcherState {
            override val pollAttemptDelay: Duration = USUAL_CONTAINERS_POLL_INTERVAL
            override fun onFailure(): WatcherState {
                return Failure(USUAL_CONTAINERS_POLL_INTERVAL)
            }
        }

        data class Failure(
            override val pollAttemptDelay: Duration,
        ) : WatcherState {
            override fun onFailure(): WatcherState {
                return Failure((pollAttemptDelay * 2).coerceAtMost(MAXIMUM_CONTAINERS_POLL_INTERVAL))
            }
        }
    }

    /**
     * Inspects the container on a strict foreground schedule and emits Success or Failed for each
     * run, catching errors so the task keeps running. stateIn in the container scope ties the
     * flow's lifetime to that scope and suspends until the first result arrives.
     */
    private suspend fun CoroutineScope.createInspectInfoFlow(
        dockerEngine: DockerEngine,
        containerId: String,
        interval: Duration,
    ): StateFlow<InspectContainerResult> {
        return channelFlow {
            backgroundTaskScheduler.runRepeatingTask(
                foregroundSchedule = BackgroundTaskScheduler.TaskSchedule.Strict(interval)
            ) {
                try {
                    val inspectResult = dockerEngine.inspectContainer(containerId)
                    send(InspectContainerResult.Success(inspectResult))
                } catch (e: Exception) {
                    send(InspectContainerResult.Failed(e.localizedMessage ?: e.toString()))
                }
            }
        }.stateIn(this)
    }
}
