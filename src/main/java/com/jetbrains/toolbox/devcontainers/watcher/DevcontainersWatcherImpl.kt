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

private val USUAL_CONTAINERS_POLL_INTERVAL = 10.seconds

private val MAXIMUM_CONTAINERS_POLL_INTERVAL = 80.seconds

private val INSPECT_CONTAINER_INTERVAL = 5.seconds

/**
 * mapLatest cancels an unfinished parse when a newer inspection arrives, so a stale config never
 * replaces a newer one.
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
                // Errors from reading the file or decoding JSON become ParsingError instead of
                // ending the flow.
                try {
                    parseConfig(dockerEngine, inspectionResult.content).also {
                        Logger.trace("Successfully parsed devcontainers config file")
                    }
                } catch (cause: Exception) {
                    Logger.trace("Failed to parse devcontainer config file: $cause")
                    // localizedMessage may be null; toString keeps the message non-null.
                    ConfigParseResult.ParsingError(cause.localizedMessage ?: cause.toString())
                }
            }
        }
    }.stateIn(this)

private val json = Json {
    // Config files may hold keys DevcontainerConfig does not declare; without this, decoding
    // throws.
    ignoreUnknownKeys = true
}

private suspend fun parseConfig(
    dockerEngine: DockerEngine,
    dockerInspectItem: ContainerInspectRecord
): ConfigParseResult {

    val containerId = dockerInspectItem.id
    // The id is needed to read the config file from the container.
    if (containerId.isBlank()) {
        return ConfigParseResult.InvalidConfiguration("Container id is blank in `docker inspect` response")
    }

    val configPath = dockerInspectItem.config.env["DEVCONTAINER_CONFIG_PATH"]

    // An empty value is treated the same as an unset variable.
    if (configPath.isNullOrEmpty()) {
        Logger.trace("DEVCONTAINER_CONFIG_PATH env is absent in Docker container $containerId")
        return ConfigParseResult.InvalidConfiguration("DEVCONTAINER_CONFIG_PATH env is absent")
    }

    Logger.trace("DEVCONTAINER_CONFIG_PATH env is set to $configPath in Docker container $containerId")

    val configFileContent = getFileContentFromContainer(dockerEngine, containerId, configPath)
    Logger.trace { "Devcontainer config file content: $configFileContent" }

    // Throws on malformed JSON; the caller maps that to ParsingError.
    val config = json.decodeFromString(DevcontainerConfig.serializer(), configFileContent)

    return ConfigParseResult.Success(config)
}
