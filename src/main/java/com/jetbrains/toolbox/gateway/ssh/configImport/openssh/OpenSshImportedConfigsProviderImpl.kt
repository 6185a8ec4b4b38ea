/*
 * Reads one OpenSSH config file through an okio FileSystem and turns its Host aliases into a
 * single ImportedSshConfigs group labelled "ssh_config". If the file is missing or cannot be read,
 * the content is null and the group has an empty host list. Each alias that is kept becomes an
 * ImportedSshConfig that carries the config path.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.openssh

import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfig
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs
import com.jetbrains.toolbox.util.getPresentablePath
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger
import java.io.IOException

class OpenSshImportedConfigsProviderImpl(
    private val configPath: String,
    private val fs: FileSystem
) : ImportedSshConfigProvider {
    override fun getImportedSshConfigs() = listOf(
        ImportedSshConfigs(
            getPresentablePath(configPath.toPath()),
            "ssh_config",
            getUserSshConfigContent()?.let { parseSshConfig(it) }.orEmpty()
        )
    )

    private fun getUserSshConfigContent(): String? {
        val sshConfigPath = configPath.toPath()

        // A missing file is treated as having no hosts, and no warning is logged.
        if (!fs.exists(sshConfigPath)) return null

        return try {
            fs.source(sshConfigPath).buffer().use { it.readString(Charsets.UTF_8) }
        } catch (e: IOException) {
            Logger.warn(e, "Failed to read user's ssh config at path: $sshConfigPath")
            null
        }
    }

    // NOTE: this function does not take into account the nuances of OpenSSH config, such as blocks like Host, Match etc. so
    // it may extract ssh hosts that are not accessible by the user because they belong to Match blocks
    fun parseSshConfig(config: String): List<ImportedSshConfig> {
        // Only lines that start with "Host " after leading whitespace is trimmed are matched, so
        // "host a" or "Host\ta" are skipped.
        return config.lines()
            .map { it.trimStart() }
            .filter { it.startsWith("Host ") }
            .map { it.removePrefix("Host ") }
            .filterNot { it.contains("*") || it.contains("?") || it.contains("!") || it.contains(",") }
            .flatMap { it.split(" ") }
            .distinct()
            .map {
                ImportedSshConfig(
                    "openssh_$it",
                    it,
                    OpenSshImportedSshConnectionInfo(
                        myHost = it,
                        sshConfigPath = configPath
                    ),
                    emptyList()
                )
            }
    }
}
