/*
 * Converts between one IDE data directory and its four directory paths. getDataLocation recovers
 * the root from config and system and returns an empty string for any other layout. The
 * toIDEDirectories builders place all four paths under fixed subpaths of a root.
 */
@file:JvmName("IDEDirectoriesKt")

package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.PathWithVariables
import okio.Path
import okio.Path.Companion.toPath

// Returns the common parent directory only when config and system are its "config" and "system" subdirectories.
fun IDEDirectories.getDataLocation(): String {

    val config = config?.value ?: return ""
    val configPath = config.toPath()
    // A relative config path gives "", so any non-empty result is absolute.
    if (!configPath.isAbsolute)
        return ""

    if (configPath.name != IDEA_CONFIG_PATH)
        return ""

    val dataLocationPath = configPath.parent ?: return ""

    val internalSystemPath = dataLocationPath.resolve(IDEA_SYSTEM_PATH)
    // System is normalized before the comparison, so config "/data/config" with system
    // "/data/./system" still yields "/data"; a missing or relative system gives "".
    if (system?.value?.let { it.toPath(true) }?.takeIf { it.isAbsolute } != internalSystemPath) {
        return ""
    }

    return dataLocationPath.toString()
}

/**
 * A blank string yields all-null directories, which isCustomized reports as false.
 */
fun String.toIDEDirectories(): IDEDirectories = if (isNotBlank()) {
    IDEDirectories(
        system = PathWithVariables(this.toPath().resolve(IDEA_SYSTEM_PATH).toString()),
        config = PathWithVariables(this.toPath().resolve(IDEA_CONFIG_PATH).toString()),
        logs = PathWithVariables(this.toPath().resolve(IDEA_LOG_PATH).toString()),
        plugins = PathWithVariables(this.toPath().resolve(IDEA_PLUGINS_PATH).toString()),
    )
} else {
    IDEDirectories(
        system = null,
        config = null,
        logs = null,
        plugins = null
    )
}

fun Path.toIDEDirectories(): IDEDirectories = IDEDirectories(
    system = PathWithVariables(resolve(IDEA_SYSTEM_PATH).toString()),
    config = PathWithVariables(resolve(IDEA_CONFIG_PATH).toString()),
    logs = PathWithVariables(resolve(IDEA_LOG_PATH).toString()),
    plugins = PathWithVariables(resolve(IDEA_PLUGINS_PATH).toString()),
)

private const val IDEA_CONFIG_PATH = "config"
private const val IDEA_SYSTEM_PATH = "system"
/**
 * Logs and plugins sit inside system and config, so root "/data" gives "/data/system/log" and
 * "/data/config/plugins".
 */
private const val IDEA_LOG_PATH = "system/log"
private const val IDEA_PLUGINS_PATH = "config/plugins"
