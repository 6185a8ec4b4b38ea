/*
 * Puts these top-level members in a JVM class named OSKt. Expands environment variable
 * placeholders inside path strings, and works out the Linux distribution from release files the
 * first time it is needed.
 */
@file:JvmName("OSKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS as OperatingSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Windows-style "%NAME%" is replaced first, then "$NAME" or "$NAME$". For example, "$HOME/.cache"
 * becomes the home value followed by "/.cache". A placeholder that cannot be resolved stays as
 * written.
 */
val String.expanded: Path
    get() = this.replace(Regex("%([A-Za-z0-9_]+)%")) { resolveEnvironmentVariable(it.groupValues[1], it.value) }
        .replace(Regex("\\$([A-Za-z0-9_]+)\\$?")) { resolveEnvironmentVariable(it.groupValues[1], it.value) }
        .toPath()

private fun resolveEnvironmentVariable(name: String, s: String): String {
    // on windows, we want to respect `USERPROFILE` instead of `HOME`
    if (OperatingSystem.isWindows() && name == "HOME") return System.getenv("USERPROFILE")
    // The argument s is the whole matched placeholder, returned when neither the environment nor a
    // default gives a value.
    return System.getenv(name) ?: defaultEnvironmentVariableValue(name) ?: s
}

/**
 * The XDG base directories fall back to their standard locations under the home directory.
 */
private fun defaultEnvironmentVariableValue(name: String): String? {
    return when (name) {
        "XDG_CACHE_HOME" -> StandardPaths.home.resolve(".cache").toString()
        "XDG_DATA_HOME" -> StandardPaths.home.resolve(".local").resolve("share").toString()
        "XDG_CONFIG_HOME" -> StandardPaths.home.resolve(".config").toString()
        else -> null
    }
}

val UnknownLinuxDistro = LinuxDistro("unknown", "", null, null)

val linuxOsReleaseInfo by lazy {
    assertNotMainThread("java.io.File.exists()")

    val providers = arrayOf(
        EtcOsReleaseSource,
        UrsLibOsReleaseSource,
        LsbReleaseSource
    )

    // The sources are tried in order: /etc/os-release, /usr/lib/os-release, /etc/lsb-release. The
    // first one that yields info wins, and if none does the result is UnknownLinuxDistro. The
    // result is computed once.
    providers.firstNotNullOfOrNull { it.collectDistroInfo() } ?: UnknownLinuxDistro
}

/**
 * Each pattern starts at "^" and allows optional quotes. The version takes only digits and dots,
 * so VERSION_ID="22.04" captures 22.04.
 */
private val EtcOsReleaseSource = RegexLinuxDistroInfoProvider(
    path = "/etc/os-release",
    idPattern = Regex("^ID=\"?([^\"]*)\"?"),
    versionIdPattern = Regex("^VERSION_ID=\"?((\\d+\\.?)*\\d+)\"?"),
    prettyNamePattern = Regex("^NAME=\"?([^\"]*)\"?"),
    longerPrettyName = Regex("^PRETTY_NAME=\"?([^\"]*)\"?")
)

/**
 * The same patterns, read from the fallback location.
 */
private val UrsLibOsReleaseSource = EtcOsReleaseSource.copy(
    path = "/usr/lib/os-release"
)

/**
 * lsb-release gives only an id and a release, so both name patterns are null.
 */
private val LsbReleaseSource = RegexLinuxDistroInfoProvider(
    path = "/etc/lsb-release",
    idPattern = Regex("^DISTRIB_ID=\"?([^\"]*)\"?"),
    versionIdPattern = Regex("^DISTRIB_RELEASE=\"?((\\d+\\.?)*\\d+)\"?"),
    prettyNamePattern = null,
    longerPrettyName = null,
)
