package com.jetbrains.toolbox.io

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

/**
 * Registers read/watch operation on provided [path].
 *
 * Takes care about parent-child relations of consumers (if parent directory unregistered before child).
 * Handles creation event, if [path] doesn't exist -> watch for its parent directory (recursively: [DirectoryWatcherProvider] takes care about it)
 */
class DirectoryWatcher(
  private val path: Path,
  private val fileSystem: FileSystem,
  private val watcher: FileWatcher,
  private val provider: DirectoryWatcherProvider,
  private val onDestroy: suspend () -> Unit,
  private val coroutineScope: CoroutineScope
) {
  private val refCounter = AtomicInteger(0)
  private val state = MutableStateFlow(State.Init)

  /**
   * Add reference for this watcher, so it won't be unregistered as long as there are some references for it.
   * Register read/watch operation on the provided [path].
   */
  fun take() {
    // The previous value is returned, so only the first taker (0 to 1) starts registration.
    val count = refCounter.getAndIncrement()
    if (count == 0) {
      register()
    }
    trace("Taken")
  }

  /**
   * Remove reference for this watcher. Unregister read/watch operation on the provided [path] if the counter becomes zero.
   */
  fun release() {
    // Only the release that brings the count to zero unregisters.
    val count = refCounter.decrementAndGet()
    if (count == 0) {
      unregister()
    }
    trace("Released")
  }

  private fun register(): Job = coroutineScope.launch {
    setState(State.Registering)

    // if we are before file creation (file or path doesn't exist), we register parent directory watcher
    // and re-examine when it changes
    while (true) {
      if (path.isExistingDirectory()) {
        break
      }

      val parent = path.parent

      // Reached the filesystem root without finding the directory.
      if (parent == null) {
        Logger.error("Failed to track '$path' directory creation as its parent is null.")
        setState(State.Invalid)
        return@launch
      }

      trace("directory doesn't exist, registering tracker for the parent directory '$parent'")

      // The parent watcher is held only while waiting. The wait ends when the path appears, when
      // the parent settles, or when this watcher stops registering.
      provider.usingWatcher(parent) { parentWatcher ->
        merge(
          // parent watcher already checks on existence, but we need a separate flag
          watcher.events.filter { it.file == path && path.isExistingDirectory() },
          parentWatcher!!.state.filter {
            it != State.Registering && path.isExistingDirectory()
          },
          // if state changes, we should stop waiting
          state.filter {
            it != State.Registering
          }
        ).first()
      }

      // else == not relevant anymore
      if (state.value != State.Registering) {
        return@launch
      }
    }

    val result = watcher.addWatchRoot(path)
    if (result) {
      setState(State.Registered)
      Logger.debug("Added watch root '$path'")
    } else {
      setState(State.Invalid)
    }
  }

  /**
   * Reading the state before setting Unregistering decides whether a watch root was added. Setting
   * Unregistering also ends any wait in register.
   */
  private fun unregister(): Job = coroutineScope.launch {
    val wasRegistered = state.value == State.Registered

    setState(State.Unregistering)

    onDestroy()

    if (wasRegistered) {
      watcher.removeWatchRoot(path)
      Logger.debug("Removed watch root '$path'")
    }

    setState(State.Unregistered)
  }

  private fun Path.isExistingDirectory() = try {
    fileSystem.metadataOrNull(this)?.isDirectory ?: false
  } catch (c: CancellationException) {
    throw c
  } catch (t: Throwable) {
    false
  }

  private fun setState(state: State) {
    this.state.value = state
  }

  private fun trace(message: String) = Logger.trace("'$path', ${state.value}, refs=${refCounter.get()}: $message")

  private enum class State {
    Init, Registering, Registered, Unregistering, Unregistered, Invalid
  }
}
