/*
 * Deletes old files under the logs directory. cleanupLogsFolder removes the heap dump and error
 * log named with this process's id and keeps only the two newest heap dumps. It also deletes
 * entries older than 14 days other than paths matching toolbox.*.log, then calls
 * cleanupOldStdOutputFiles, which removes stdout and stderr captures older than two days. Both
 * functions must run off the main thread and swallow failures.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.div
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.io.walkBottomUp
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

fun cleanupLogsFolder(dir: File) {
    assertNotMainThread("java.io.File.canonicalPath|lastModified|delete()")
    try {
        dir.div("toolbox-oom-${ProcessHandle.current().pid()}.hprof").delete()
        dir.div("toolbox-error-${ProcessHandle.current().pid()}.log").delete()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        // ignored
    }

    try {
        val toolboxLogRegex = Regex("toolbox\\..*\\.log")
        // allLogFiles is a lazy sequence walked again by each loop below, so the 14-day pass no
        // longer sees dumps already deleted and rereads modification times. Directories, including
        // dir itself, are entries too. A time that cannot be read falls back to now, which keeps
        // the file.
        val allLogFiles = dir.walkBottomUp().filterNot { entry -> toolboxLogRegex.containsMatchIn(entry.canonicalPath) }.map {
            it to try {
                Instant.fromEpochMilliseconds(it.lastModified())
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Clock.System.now()
            }
        }

        // We keep two of the last ones.
        val staleDumps = allLogFiles.filter { it.first.name.endsWith(".hprof") }
            .sortedByDescending { it.second }
            .drop(2)

        for ((path, _) in staleDumps) {
            Logger.info("Removing stale memory dump: $path...")
            // Cancellation is rethrown so it still propagates; all other deletion errors are
            // ignored and the loop continues.
            try {
                path.delete()
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // ignored
            }
        }

        // Older than 14 days
        for ((path, _) in allLogFiles.filter { Clock.System.now() - it.second > 14.toDuration(DurationUnit.DAYS) }) {
            Logger.info("Removing stale file under logs: $path...")
            try {
                path.delete()
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // ignored
            }
        }

        // Runs only if nothing above threw out of this try.
        cleanupOldStdOutputFiles()
    } catch (t: Throwable) {
        Logger.warn(t, "Failed to cleanup logs dir. ${t.message}")
    }
}

/**
 * Lists getLogsDirectory rather than any passed-in directory. A null listing counts as empty, and
 * a file that cannot be deleted is only logged.
 */
fun cleanupOldStdOutputFiles() {
    assertNotMainThread("java.io.File.lastModified|delete()|listFiles()")
    try {
        getLogsDirectory().toFile().listFiles().orEmpty().filter {
            it.name.endsWith("-stderr.txt", ignoreCase = true) || it.name.endsWith("-stdout.txt", ignoreCase = true)
        }.filter {
            // Two days, in milliseconds
            Clock.System.now().toEpochMilliseconds() - it.lastModified() > 172800L * 1000
        }.forEach {
            Logger.debug("Standard output file '$it' is too old, deleting it")
            if (!it.delete()) {
                Logger.info("Unable to delete standard output file '$it', probably it's still in use")
            }
        }
    } catch (t: Throwable) {
        Logger.warn(t, "Failed to cleanup logs directory")
    }
}
