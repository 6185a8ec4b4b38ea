/*
 * Loads and stores enterprise machine config files through an okio FileSystem. The admin file is
 * only read, while the user file can be read, replaced or deleted. Both reads go through
 * readConfig, which logs a warning and returns null rather than throwing when a file is missing,
 * unreadable or unparsable. Saving serializes the config with TbeMachineConfigFactory into a
 * temporary file, then moves it onto the user path. In snapshot builds, a debug environment
 * variable can replace the admin config entirely.
 */
package com.jetbrains.toolbox.enterprise.machineConfig

import com.jetbrains.tbe.config.machine.IdeAnalyticsConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.io.isReadable
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.common.platform.OS
import java.security.cert.X509Certificate
import java.util.UUID
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class EnterpriseMachineConfigStorage(
    val adminConfigPath: Path,
    val userConfigPath: Path,
    private val fileSystem: FileSystem
) {
    fun readAdminConfig(): TbeMachineConfig? {
        if (Build.isSNAPSHOT) {
            // Only in snapshot builds, a non-blank TBE_DEBUG_HOST skips the file read and returns
            // an in-memory config that points at that host, with every other optional field null
            // or empty.
            System.getenv("TBE_DEBUG_HOST")?.nullIfBlank?.let { tbeHost ->
                Logger.error("Using TBE DEBUG MODE")
                return object : TbeMachineConfig {
                    override val tbeServerUrl = tbeHost
                    override val companyLogoUrl: String? = null
                    override val companyName = "TBE Debug"
                    override val overriddenAuthorization: String? = null
                    override val expiresAt: Instant? = null
                    override val httpsTrustStore: List<X509Certificate> = emptyList()
                    override val browserUrl: String? = null
                    override val additionalHeaders: Map<String, String> = emptyMap()
                    override val ideAnalytics: IdeAnalyticsConfig? = null
                    override val organizationSignatureManifest: String? = null
                }
            }
        }

        val machineConfig = readConfig(adminConfigPath)
        // The warning is logged only when a config was actually parsed, and a writable admin file
        // still has its config returned.
        if (machineConfig != null && fileSystem.isWritable(adminConfigPath)) {
            Logger.warn("The admin enterprise config at $adminConfigPath is user-writable")
        }
        return machineConfig
    }

    fun readUserConfig(): TbeMachineConfig? {
        return readConfig(userConfigPath)
    }

    fun saveUserConfig(config: TbeMachineConfig) {
        try {
            // A missing file may be created, but an existing file that cannot be written is left
            // untouched and the call returns without throwing.
            if (fileSystem.exists(userConfigPath) && !fileSystem.isWritable(userConfigPath)) {
                Logger.error("The user enterprise config file at $userConfigPath exists and is not writeable, can't save the config!")
                return
            }

            // The temp file gets a random UUID name next to the target. If the target has no
            // parent, it goes under a fresh UUID directory in the toolbox cache and keeps the
            // target's file name.
            val temporaryFile = userConfigPath.parent?.resolve(UUID.randomUUID().toString())
                ?: StandardPaths.toolboxCacheLocation.resolve(UUID.randomUUID().toString()).resolve(userConfigPath.name)
            temporaryFile.parent?.let { parent ->
                fileSystem.createDirectories(parent)
            }
            fileSystem.sink(temporaryFile).buffer().use {
                it.write(TbeMachineConfigFactory.toConfigData(config))
            }

            // Only on Windows is the existing target deleted before the move.
            if (OS.isWindows) {
                fileSystem.delete(userConfigPath)
            }

            userConfigPath.parent?.let { parent ->
                fileSystem.createDirectories(parent)
            }
            fileSystem.safeAtomicMove(temporaryFile, userConfigPath)
            // Only the cache fallback puts the temp file in its own UUID directory, and that
            // directory is deleted after the move. A parent shared with the target is kept.
            if (temporaryFile.parent != userConfigPath.parent) {
                temporaryFile.parent?.let { fileSystem.delete(it) }
            }

            Logger.info("The user enterprise config has been successfully saved at $userConfigPath")
        } catch (e: Exception) {
            Logger.error(e, "The user enterprise config can't be saved at $userConfigPath")
        }
    }

    fun removeUserConfig() {
        try {
            // okio's delete defaults to mustExist false, so removing a missing file is not an
            // error, and other failures are logged.
            fileSystem.delete(userConfigPath)
        } catch (e: Exception) {
            Logger.error(e, "The user enterprise config can't be removed at $userConfigPath")
        }
    }

    /**
     * Parse errors and I/O errors are caught separately, so the log shows whether the file could
     * not be read or could not be parsed. Both cases return null.
     */
    private fun readConfig(configPath: Path): TbeMachineConfig? {
        return try {
            if (fileSystem.exists(configPath)) {
                if (!fileSystem.isReadable(configPath)) {
                    Logger.warn("The enterprise config at $configPath is not user-readable, skipping")
                    return null
                }
            } else {
                return null
            }

            fileSystem.source(configPath).buffer().use {
                try {
                    TbeMachineConfigFactory.fromConfigData(it.readByteArray())
                } catch (e: Exception) {
                    Logger.warn(e, "Couldn't parse the enterprise config at $configPath")
                    null
                }
            }
        } catch (e: Exception) {
            Logger.warn(e, "Couldn't read the enterprise config at $configPath")
            null
        }
    }
}
