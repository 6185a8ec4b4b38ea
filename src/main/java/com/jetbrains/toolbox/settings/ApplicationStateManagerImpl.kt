/*
 * Keeps application state in a StateFlow that is read once from a JSON file at construction and
 * saved back whenever the flow emits. The file is deleted right after reading. It is then
 * re-created by the collector, which also receives the flow's initial value.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Integration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

internal class ApplicationStateManagerImpl(
  private val stateFile: Path,
  private val fileSystem: FileSystem,
  coroutineScope: CoroutineScope,
) : ApplicationStateManager {
  private val json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
    isLenient = true
    prettyPrint = true
  }

  /**
   * Declared after json because loadState uses it during construction. A missing, unreadable or
   * JSON-null file yields a default ApplicationState.
   */
  private val currentState = MutableStateFlow(loadState() ?: ApplicationState())

  override val state: MutableStateFlow<ApplicationState> = currentState

  init {
    // StateFlow conflates and skips equal values, so rapid updates can give fewer writes, each of
    // the latest value.
    coroutineScope.launch { currentState.collect { saveState() } }
  }

  private fun loadState() =
    if (!fileSystem.exists(stateFile)) null
    else {
      runCatching { fileSystem.read(stateFile) { json.decodeFromBufferedSource<ApplicationState?>(this) } }
        .onFailure { Logger.error(it, "Failed to deserialize application state") }
        .getOrNull()
        .also {
          // The state file is removed after reading; a failed removal is ignored
          try {
            fileSystem.delete(stateFile)
          } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not swallowed along with other delete errors.
            throw e
          } catch (t: Throwable) {
          }
        }
    }

  override fun updateState(transform: ApplicationState.() -> ApplicationState) {
    // update retries on contention, so transform may run more than once.
    currentState.update(transform)
  }

  internal fun saveState() {
    if (OS.isWindows && fileSystem.exists(stateFile)) {
      Win32Integration.setFileAttributesNormal(stateFile.toFile())
    }

    stateFile.parent?.let(fileSystem::createDirectories)
    fileSystem.write(stateFile) { json.encodeToBufferedSink(currentState.value, this) }
  }
}
