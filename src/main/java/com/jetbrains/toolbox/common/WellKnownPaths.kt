/*
 * Declares the directory locations the code relies on, including install, data, cache and log
 * locations and the XDG base directories.
 */
package com.jetbrains.toolbox.common

import okio.Path

interface WellKnownPaths {
    val home: Path
    val userInstallPath: Path
    val systemInstallPath: Path
    val additionalSystemInstallPaths: List<Path>
    val toolboxDataLocation: Path
    val toolboxCacheLocation: Path
    val toolboxSystemDataLocation: Path

    // Windows specific
    val localAppData: Path
    val applicationDir: Path

    val vSCodeConfigDir: Path

    val configHome: Path // $XDG_CONFIG_HOME
    val cacheHome: Path // $XDG_CACHE_HOME
    val dataHome: Path // $XDG_DATA_HOME

    val logsHome: Path
}
