/*
 * Decides when installed client bundles may be removed and stamps their last-use time after
 * install. Each install of the client tool sets the launcher file's access time from the injected
 * clock. Later, toBeDeleted reads that access time, or the installation directory's modification
 * time when it is missing, and compares it with the clock's current time minus 14 days. Tools
 * other than the client are never stamped or deleted here.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant
import okio.FileSystem
import org.tinylog.kotlin.Logger

internal class ToolCleanupManagerImpl(
    private val fileSystem: FileSystem,
    private val clock: Clock,
) : ToolCleanupManager {
    /**
     * Fourteen days as a Duration, subtracted from the current time when each deletion check runs.
     */
    private val clientCleanupPeriod = DEFAULT_CLIENT_CLEANUP_PERIOD_DAYS.toDuration(DurationUnit.DAYS)

    override suspend fun postInstallHook(toolInstance: ToolInstance) {
        if (toolInstance.tool.toolId != WellKnownApplications.jetBrainsClient) {
            // nothing to do for non-client channels
            return
        }

        try {
            Logger.debug("Updating frontend launcher access time")
            val launchCommand = toolInstance.launchCommand
            if (launchCommand != null) {
                val path = launchCommand.resolve(toolInstance.channel.installationDirectory).toNioPath()
                // Stamping the access time at install gives a fresh, never-launched client a
                // recent timestamp, so the cleanup check does not treat it as stale.
                Files.setAttribute(path, "lastAccessTime", FileTime.from(clock.now().toJavaInstant()))
            }
        } catch (e: Exception) {
            // Errors are logged rather than rethrown, so a failed stamp does not fail the install.
            Logger.warn(e, "Error occurred during post-install hook")
        }
    }

    override suspend fun toBeDeleted(state: ChannelState): Boolean {
        // only client bundles are cleaned up
        return state.tool.toolId == WellKnownApplications.jetBrainsClient && state.modifiedBeforeCleanupThreshold()
    }

    private fun ChannelState.modifiedBeforeCleanupThreshold(): Boolean {
        var lastUseTimestamp: Instant? = null

        // try to read a timestamp from the frontend launcher file first
        val launchCommand = toToolInstanceOrNull()?.launchCommand
        if (launchCommand != null) {
            lastUseTimestamp = fileSystem
                .metadataOrNull(launchCommand.resolve(channel.installationDirectory))
                ?.lastAccessedAtMillis
                ?.let { Instant.fromEpochMilliseconds(it) }
        }

        if (lastUseTimestamp == null) {
            // otherwise fall back on the installation directory's last modification time
            if (launchCommand == null) {
                Logger.warn("Unable to locate executable for ${channel.displayNameWithVersion(tool)}. Checking installation directory last modification time.")
            } else {
                Logger.warn("${channel.displayNameWithVersion(tool)} has never been launched yet. Checking installation directory last modification time.")
            }
            // The fallback uses modification time, not access time, of the installation directory.
            lastUseTimestamp = fileSystem.metadataOrNull(channel.installationDirectory)?.lastModifiedAtMillis
                ?.let { Instant.fromEpochMilliseconds(it) }
            if (lastUseTimestamp == null) {
                Logger.error("Unable to locate or collect metadata for neither executable nor installation directory of ${channel.displayNameWithVersion(tool)}. Can't decide on deleting the tool.")
                // With no timestamp at all, the tool is kept.
                return false
            }
        }

        val cleanupTimestamp = clock.now() - clientCleanupPeriod
        // The comparison is strict. With now at day 30, the threshold is day 16, and only a
        // timestamp earlier than day 16 returns true.
        val result = lastUseTimestamp < cleanupTimestamp
        if (result) {
            Logger.debug("Local counterpart ${channel.displayNameWithVersion(tool)} was modified (${lastUseTimestamp}) before deletion threshold ($cleanupTimestamp)")
        }
        return result
    }
}

private const val DEFAULT_CLIENT_CLEANUP_PERIOD_DAYS = 14
