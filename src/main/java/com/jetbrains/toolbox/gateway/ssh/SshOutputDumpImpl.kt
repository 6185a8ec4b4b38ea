/*
 * Writes the output of each SSH process into timestamped files under an ssh_outputs folder in the
 * logs directory, and keeps that folder bounded by deleting the oldest files. Construction creates
 * the folder, prunes it once, then schedules a repeating relaxed cleanup on the given scope.
 * dumpOutput names one stderr and one stdout file, then streams each process flow on its own IO
 * coroutine through dumpFlow. getFilesForEnvironment finds files by the same sanitized prefix that
 * generateFileName writes, so the two must stay in step.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.common.datetime.toString
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.getLogsDirectory
import com.jetbrains.toolbox.openssh.OpenSshProcess
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class SshOutputDumpImpl(
    private val fileSystem: FileSystem,
    backgroundTaskScheduler: BackgroundTaskScheduler,
    private val clock: Clock,
    private val coroutineScope: CoroutineScope
) {
    internal val DumpDirectory = getLogsDirectory().resolve("ssh_outputs")

    init {
        fileSystem.createDirectories(DumpDirectory)
        cleanup()
        backgroundTaskScheduler.scheduleRepeatingTask(
            coroutineScope,
            BackgroundTaskScheduler.TaskSchedule.Relaxed(minCleanupDelay, maxCleanupDelay)
        ) { cleanup() }
    }

    fun dumpOutput(environmentId: DevEnvironmentId, process: OpenSshProcess) {
        val stderrFileName = generateFileName(environmentId, true)
        val stdoutFileName = generateFileName(environmentId, false)
        // File names are fixed before launching, so they reflect the call time; cancelling
        // coroutineScope stops both collectors.
        coroutineScope.launch {
            launch(Dispatchers.IO) {
                dumpFlow(DumpDirectory.resolve(stderrFileName), process.command, process.getErrorOutput())
            }
            launch(Dispatchers.IO) {
                dumpFlow(DumpDirectory.resolve(stdoutFileName), process.command, process.getOutput())
            }
        }
    }

    /**
     * The file starts with a header such as "Command: ssh, -p, 22" for args ssh, -p, 22, then one
     * line per flow item; use closes the writer even when collection fails.
     */
    internal suspend fun dumpFlow(file: Path, args: Array<out String>, flow: Flow<String>) {
        try {
            fileSystem.sink(file).buffer().use { writer ->
                writer.writeString(args.joinToString(", ", "Command: ", "\n"), Charsets.UTF_8)
                flow.collect { line ->
                    writer.writeString(line + "\n", Charsets.UTF_8)
                }
            }
        } catch (c: CancellationException) {
            // Cancellation is rethrown so it ends the coroutine instead of being logged as a dump
            // failure.
            throw c
        } catch (t: Throwable) {
            Logger.error(t, "Failed to dump output to file: $file")
        }
    }

    /**
     * Removes every character outside letters, digits and underscore, so provider "my.provider"
     * and environment "dev-1" give "myprovider_dev1".
     */
    private fun environmentFilePrefix(environmentId: DevEnvironmentId): String =
        environmentId.providerId.id.replace("\\W".toRegex(), "") + "_" +
                environmentId.environmentId.replace("\\W".toRegex(), "")

    private fun generateFileName(environmentId: DevEnvironmentId, stdErr: Boolean): String {
        val formatter = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss_SSS")
        // The result is prefix, underscore, a millisecond timestamp, then ".err" or ".out".
        return environmentFilePrefix(environmentId) + "_" + clock.now().toString(formatter) + "." +
                if (stdErr) "err" else "out"
    }

    private fun cleanup() {
        Logger.debug("Cleaning up SSH process outputs")
        try {
            // A missing or unreadable folder yields null and skips the pass.
            val files = fileSystem.listOrNull(DumpDirectory) ?: return
            Logger.debug("Found ${files.size} files in $DumpDirectory")
            if (files.size > filesCountLimit) {
                val diff = files.size - filesCountLimit
                Logger.debug("Will need to delete $diff files from $DumpDirectory")
                // Oldest files go first
                val filesToDelete = files.sortedBy { fileSystem.metadata(it).lastModifiedAtMillis }.take(diff)
                for (file in filesToDelete) {
                    try {
                        fileSystem.delete(file)
                    } catch (c: CancellationException) {
                        throw c
                    } catch (t: Throwable) {
                        // One failed delete is only logged, and the loop moves on.
                        Logger.warn(t, "Failed to cleanup SSH output log: $file")
                    }
                }
            }
        } finally {
            Logger.debug("SSH process outputs cleanup finished")
        }
    }

    fun getFilesForEnvironment(environmentId: DevEnvironmentId): List<Path> {
        // The trailing underscore keeps prefix "a_b" from matching files of environment "bc"; a
        // missing folder gives an empty list.
        val prefix = environmentFilePrefix(environmentId) + "_"
        return fileSystem.listOrNull(DumpDirectory)?.filter {
            it.name.startsWith(prefix)
        } ?: emptyList()
    }
}
