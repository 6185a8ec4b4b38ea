/*
 * Recovers tool installations whose update was interrupted, using JSON state files left in a
 * recovery directory. retain scans that directory, parses every regular *.state.json file, keeps
 * those whose installation directory was requested, deletes every other entry and caches the
 * parsed files in a shared concurrent map. handle reads only that map, so it reports failure for
 * any tool unless retain ran first. For each tool, recoverFrom inspects the installation, unpacked
 * and backup directories, maps the recorded phase to a resume stage and may delete an incomplete
 * backup or the old version; handle then builds a ResumeInstallation event, or deletes the state
 * file and returns Failed.
 */
package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.withAppendedLogPrefix
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelBackupEntry
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState

import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlin.reflect.KClass

import kotlinx.datetime.Clock
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.okio.decodeFromBufferedSource

import okio.FileSystem
import okio.Path
import okio.buffer

import org.tinylog.kotlin.Logger

internal class RecoveryManagerImpl(
  private val directory: Path,
  private val fileSystem: FileSystem,
  private val fileUtils: FileUtils,
  private val clock: Clock,
) : ChannelStateWorker<ChannelState.Recovering>, RecoveryManager {

  /**
   * Parsed state files keyed by the installation directory of the tool, as each tool uses its own directory.
   */
  private val parsedStateFiles = ConcurrentHashMap<Path, StateFile>()

  /**
   * Ties this worker to channels in the Recovering state.
   */
  override val state: KClass<ChannelState.Recovering>
    get() = ChannelState.Recovering::class

  /**
   * Returns the requested installation directories that have a parsable state file, in state-file
   * order. It returns an empty set when the directory is missing or empty, or when any step
   * throws.
   */
  override fun retain(paths: Collection<Path>): Set<Path> {
    // Declared outside the try so that the finally block can read it. It stays empty if listing
    // fails, the directory is empty, or an exception occurs before the assignment.
    var retainedUnpackedDirectories = emptyList<Path>()

    return try {
      val allFiles = fileSystem.listOrNull(directory)
        ?.nullIfEmpty
        ?: return emptySet()

      // Entries that are not regular state files are never parsed, but they remain in allFiles and
      // are removed below.
      val stateFiles = allFiles.filter {
        it.name.endsWith(".state.json") &&
            fileSystem.metadata(it).isRegularFile
      }

      val parsedFiles = parse(stateFiles)

      val retained = parsedFiles.filter { paths.contains(it.state.installationDirectory) }

      if (retained.isEmpty()) {
        Logger.info { "Recovery directory is not empty. Cleaning it." }
      } else {
          Logger.warn { "Recovery directory is not empty. The following ${retained.size} tool(s) may be corrupted: ${retained.map { it.state.installationDirectory }}" }

      }

      retainedUnpackedDirectories = retained.map { it.state.unpackedDirectory }

      // Everything except the retained state files is obsolete. For example, entries a.state.json,
      // b.state.json and x with only a retained lead to deleting b.state.json and x. A failing
      // delete jumps to the catch, which leaves the cache untouched.
      val obsoleteFiles = allFiles.minus(retained.map { it.path })

      obsoleteFiles.forEach(fileSystem::delete)

      // Caches every parsed file, not only the retained ones. Two files naming the same
      // installation directory keep the later one. Non-retained files were just deleted, so
      // getStateFile will reject them.
      parsedStateFiles.putAll(parsedFiles.associateBy { it.state.installationDirectory })

      // A LinkedHashSet removes duplicate directories while keeping the order of the state files.
      retained.mapTo(LinkedHashSet()) { it.state.installationDirectory }
    } catch (e: Exception) {
      Logger.error(e, "Failed to parse recovery data")
      emptySet()
    } finally {
      // Runs on every path, including the early empty return, so fileUtils always receives a list,
      // possibly empty.
      fileUtils.retain(retainedUnpackedDirectories)
    }
  }

  /**
   * A cached entry counts only while its file is still on disk. handle deletes the file when
   * recovery fails.
   */
  override fun getStateFile(installationDirectory: Path): StateFile? {
    val stateFile = parsedStateFiles[installationDirectory] ?: return null
    if (!fileSystem.exists(stateFile.path)) return null
    return stateFile
  }

  /**
   * Parses the state files, skipping the ones that fail to parse.
   */
  @OptIn(ExperimentalSerializationApi::class)
  private fun parse(stateFiles: List<Path>): List<StateFile> {
    // A file that fails to parse is logged and dropped. CancellationException is rethrown so
    // cancellation still propagates.
    return stateFiles.mapNotNull { stateFile ->
      val result = try {
        val state = fileSystem.source(stateFile).buffer().use { source ->
          jsonx.decodeFromBufferedSource<State>(source)
        }
        Result.success(StateFile(stateFile, state))
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        Result.failure(e)
      }

      result.onFailure { throwable ->
        Logger.error(throwable, "Parsing of '$stateFile' has failed.")
      }.getOrNull()
    }
  }

  /**
   * Every exception raised during recovery, including the error below when no source remains, ends
   * with the state file deleted and a Failed event.
   */
  override suspend fun handle(state: ChannelState.Recovering): ChannelEvent? {
    val installationDirectory = state.channel.installationDirectory.toString()

    return withAppendedLogPrefix(installationDirectory) {
      val stateFile = parsedStateFiles[state.channel.installationDirectory]

      if (stateFile == null) {
        Logger.error { "No state file found for the tool." }
        return@withAppendedLogPrefix ChannelEvent.Failed()
      }

      try {
        val unpackedDirectory = stateFile.state.unpackedDirectory
        val stage = recoverFrom(stateFile.state)

        Logger.info("Proceed to the tool installation${stage?.let { " (stage='$it')" } ?: ""}")

        val backupDirectory = stateFile.state.backupDirectory
        val backupExists = backupDirectory != null && fileSystem.exists(backupDirectory)

        // The unpacked directory is the source either when the move already finished, so it may be
        // gone, or when it still exists on disk.
        if (stage == ChannelEvent.ResumeInstallation.Stage.MoveFinished || fileSystem.exists(unpackedDirectory)) {
          val currentBackupOptions = state.channel.backupOptions

          // A backup entry is added only when recovery produced a stage, the backup exists on
          // disk, and the config lacks that directory, so handling the same state twice adds no
          // duplicate.
          val newChannel = if (stage != null && backupExists) {
            val backupInConfig = currentBackupOptions.entries.find { it.directory == backupDirectory }

            if (backupInConfig == null) {
              Logger.info("Added a backup entry '$backupDirectory'")

              state.channel.copy(
                backupOptions = currentBackupOptions.copy(
                  entries = currentBackupOptions.entries + ChannelBackupEntry(
                    directory = backupDirectory!!,
                    buildNumber = state.tool.buildNumber,
                    createdAt = clock.now(),
                  )
                )
              )
            } else {
              state.channel
            }
          } else {
            state.channel
          }

          ChannelEvent.ResumeInstallation(
            channel = newChannel,
            unpackedDirectory = stateFile.state.unpackedDirectory,
            build = stateFile.state.build,
            stage = stage,
          )
        } else {
          // With no unpacked directory, an existing backup directory is used as the installation
          // source instead.
          Logger.error("Unpacked directory '$unpackedDirectory' is missing.")

          if (backupExists) {
            ChannelEvent.ResumeInstallation(
              channel = state.channel,
              unpackedDirectory = backupDirectory,
              build = stateFile.state.build,
              stage = stage,
            )
          } else {
            error("Neither unpacked directory, nor backup contains files.")
          }
        }
      } catch (e: Exception) {
        /**
         * If the recovery fails, remove the state file and report failure.
         */
        Logger.error(e, "Failed to recover a tool. Removing the state file '${stateFile.path}'.")
        fileSystem.delete(stateFile.path)
        ChannelEvent.Failed()
      }
    }
  }

  /**
   * Returns null when nothing should be assumed done, that is for Init or when the backup is
   * missing or incomplete. Otherwise it returns the last finished stage, after deleting whatever
   * that stage makes obsolete.
   */
  private fun recoverFrom(state: State): ChannelEvent.ResumeInstallation.Stage? {
    val installationDirectory = state.installationDirectory
    val unpackedDirectory = state.unpackedDirectory
    val backupDirectory = state.backupDirectory

    val installationDirectoryState = getDirectoryState(installationDirectory)
    val unpackedDirectoryState = getDirectoryState(unpackedDirectory)
    val backupDirectoryState = backupDirectory?.let {
      getDirectoryState(backupDirectory)
    }

    Logger.warn(
      """
      Tool is in '${state.phase}' state
        toolDirectory='$installationDirectory', state=$installationDirectoryState
        unpackedDirectory='$unpackedDirectory', state=$unpackedDirectoryState
        backupDirectory='$backupDirectory', state=$backupDirectoryState

        """.trimIndent()
    )

    return when (state.phase) {
      State.Phase.Init -> null
      State.Phase.BackupStarted -> {
        // When the installation directory is already gone, no check is needed and the backup
        // counts as finished.
        if (installationDirectoryState is DirectoryState.Existing) {
          if (backupDirectory == null) {
            // No backup was requested, so the previous version is simply removed.
            Logger.warn("Uninstallation was interrupted. Removing the previous version.")
            fileSystem.deleteRecursively(installationDirectory)
          } else {
            // A null state cannot occur here because backupDirectory is non-null, but it keeps the
            // when exhaustive.
            when (backupDirectoryState) {
              null,
              DirectoryState.Missing -> {
                Logger.info("Backup directory '$backupDirectory' is missing.")
                return null
              }

              is DirectoryState.Existing -> {
                /**
                 * The backup is treated as complete only if it is bigger than what is left in the tool directory.
                 */
                val toolSize = installationDirectoryState.totalSize

                // For example, 500 bytes left in the tool against a 300-byte backup means the
                // backup is incomplete, so it is deleted and null is returned. Against a 900-byte
                // backup, the old tool is deleted instead. Equal sizes count as incomplete.
                if (toolSize.bytes >= backupDirectoryState.totalSize.bytes) {
                  Logger.warn("Backup at '$backupDirectory' is incomplete, removing it.")
                  fileSystem.deleteRecursively(backupDirectory)

                  return null
                } else {
                  Logger.warn("Backup at '$backupDirectory' is complete. Removing the previous version of the tool.")
                  fileSystem.deleteRecursively(installationDirectory)
                  // allow to finish the update using a complete backup
                }
              }
            }
          }
        }

        backupFinished(backupDirectory)
      }

      State.Phase.BackupFinished -> {
        backupFinished(backupDirectory)
      }

      State.Phase.MoveStarted -> {
        Logger.warn("Tool installation was interrupted.")
        // A missing unpacked directory means its contents were already moved, so the move counts
        // as finished. If it still exists, installation resumes from BackupFinished and repeats
        // the move.
        when (unpackedDirectoryState) {
          DirectoryState.Missing -> {
            moveFinished()
          }

          is DirectoryState.Existing -> {
            ChannelEvent.ResumeInstallation.Stage.BackupFinished
          }
        }
      }

      State.Phase.MoveFinished -> {
        moveFinished()
      }
    }
  }

  private fun backupFinished(backupDirectory: Path?): ChannelEvent.ResumeInstallation.Stage {
    if (backupDirectory != null) {
      Logger.info("Tool backup is complete.")
    } else {
      Logger.info("The previous version is removed.")
    }

    return ChannelEvent.ResumeInstallation.Stage.BackupFinished
  }

  private fun moveFinished(): ChannelEvent.ResumeInstallation.Stage {
    Logger.info("Tool directory contains a new version. However, some integrations might not function as expected.")

    return ChannelEvent.ResumeInstallation.Stage.MoveFinished
  }

  /**
   * Entries whose metadata cannot be read are counted as files. The counts only appear in the log
   * output.
   */
  private fun getDirectoryState(path: Path): DirectoryState {
    if (!fileSystem.exists(path)) {
      return DirectoryState.Missing
    }

    var directories = 0
    var files = 0

    fileSystem.listRecursively(path)
      .forEach { path ->
        val metadata = fileSystem.metadataOrNull(path)

        if (metadata?.isDirectory == true) {
          directories += 1
        } else {
          files += 1
        }
      }

    // Size is computed separately from the listing above and is used by the backup completeness
    // check.
    val totalSize = fileSystem.calculateSizeRecursively(path)

    return DirectoryState.Existing(files, directories, totalSize)
  }

  private sealed interface DirectoryState {
    data object Missing : DirectoryState

    data class Existing(private val files: Int, private val directories: Int, val totalSize: FileSize) : DirectoryState
  }
}
