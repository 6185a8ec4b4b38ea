/*
 * Reads and writes the SSH config file path in plugin settings under a single key, computing a
 * home-directory default when unset.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import okio.Path.Companion.toPath

class SshConfigPathProvider(private val pluginSettingsStore: PluginSettingsStore) {

    // Falls back to ~/.ssh/config when no path is stored
    var configPath: String
        get() = pluginSettingsStore.get(configPathKey).let { configPath ->
            if (configPath.isNullOrBlank()) {
                // Blank values also count as unset, so storing spaces restores the default.
                System.getProperty("user.home").toPath().resolve(".ssh").resolve("config").toString()
            } else {
                configPath
            }
        }
        set(value) {
            // Stored as given, without validation.
            pluginSettingsStore.put(configPathKey, value)
        }
}

/**
 * Settings key shared by the getter and the setter.
 */
private const val configPathKey = "configPath"
