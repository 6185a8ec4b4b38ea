/*
 * Builds, once on first use, a map of the Toolbox build number and host OS facts, and logs a
 * capability map.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import org.tinylog.kotlin.Logger

val toolboxAppCapabilitiesTemplate: Map<String, Comparable<*>> by lazy {
  // A missing kernel version component becomes an empty string, so a two-part version yields an
  // empty os_version_micro.
  mapOf<String, Comparable<*>>(
    "toolbox_version" to Build.buildNumber,
    "os" to OS.type,
    "os_kernel" to OS.kernelName,
    "os_version_major" to (OS.kernelVersion.components.getOrNull(0) ?: ""),
    "os_version_minor" to (OS.kernelVersion.components.getOrNull(1) ?: ""),
    "os_version_micro" to (OS.kernelVersion.components.getOrNull(2) ?: ""),
    "os_version" to OS.kernelVersion,
    "cpu_arch" to OS.cpuArch,
    "glibc" to OS.glibcVersion
  )
}

/**
 * Logs each entry at info level as key = value.
 */
fun Map<String, Any>.dumpCapabilities() {
  this.forEach {
    Logger.info("${it.key} = ${it.value}")
  }
}
