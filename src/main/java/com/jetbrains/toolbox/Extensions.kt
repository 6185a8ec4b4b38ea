/*
 * Compares a host's reported CPU cores, total memory and free disk space with minimum
 * requirements. checkCoreInfo and checkStorageInfo return a short localized reason or null, while
 * checkAgainst builds a titled LowResourceWarning. Unknown total memory always counts as enough,
 * and free disk space only matters when no tools are installed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.platform.SystemRequirements
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.plus
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trn

/**
 * Inserts a space before each dot of a version string so that screen readers read its parts separately.
 */
fun String.accessibleVersion() = this.replace(".", " .")

fun EnvironmentDto.SystemInfo.checkCoreInfo(requirements: SystemRequirements): LocalizableString? {
  val enoughCpu = cpuCores >= requirements.cpuCores
  // A null memory total passes the check, so only CPU can fail when memory is unknown.
  val enoughRam = totalMemoryBytes?.let { it >= requirements.totalMemoryBytes } ?: true

  return when {
    !enoughCpu && !enoughRam -> trl("Not enough CPUs and RAM")
    !enoughCpu -> trl("Not enough CPUs")
    !enoughRam -> trl("Not enough RAM")
    else -> null
  }
}

fun EnvironmentDto.SystemInfo.checkStorageInfo(
  hasInstalledTools: Boolean,
  requirements: SystemRequirements,
): LocalizableString? {
  val enoughFreeDiskSpace = freeDiskSpaceBytes >= requirements.freeDiskSpaceBytes

  // With tools installed this returns null even when free space is below the requirement.
  return if (!hasInstalledTools && !enoughFreeDiskSpace) {
    return trl("Not enough disk space")
  } else null
}

fun EnvironmentDto.SystemInfo.checkAgainst(
  hasInstalledTools: Boolean,
  requirements: SystemRequirements,
): LowResourceWarning? {
  val enoughCpu = cpuCores >= requirements.cpuCores
  val enoughRam = totalMemoryBytes?.let { it >= requirements.totalMemoryBytes } ?: true
  // Installed tools make the disk check pass outright, as in checkStorageInfo.
  val enoughFreeDiskSpace = hasInstalledTools || freeDiskSpaceBytes >= requirements.freeDiskSpaceBytes

  // Counts failed checks; for example, too few CPUs and too little RAM give 2, so the combined
  // warning listing all three minimums is chosen instead of the CPU-only one.
  val missingReqs = listOf(!enoughCpu, !enoughRam, !enoughFreeDiskSpace).count { it }
  val warning = if (missingReqs > 1) {
    LowResourceWarning(
      title = trl("Low resources on host"),
      description = listOf(
        trl("Minimum requirements:"),
        trl("• {{req}} vCPUs", "req" to requirements.cpuCores.toString()),
        trl("• {{req}} RAM", "req" to requirements.totalMemoryBytes.humanFileSize()),
        trl("• around {{req}} free disk space", "req" to requirements.freeDiskSpaceBytes.humanFileSize()),
      )
    )
  } else if (!enoughCpu) {
    // Two sentences joined with plus, each pluralized on its own count: the required vCPUs and the
    // cores the host has.
    LowResourceWarning(
      title = trl("Not enough CPUs"),
      description = listOf(
        trn("At least {{count}} vCPU is required. ", "At least {{count}} vCPUs are required. ", requirements.cpuCores.toInt(), "count" to "${requirements.cpuCores}") +
          trn("Only {{count}} is available on the host.", "Only {{count}} are available on the host.", cpuCores, "count" to "$cpuCores")
      )
    )
  } else if (!enoughRam) {
    // Requirement sizes use default formatting while host values show two decimals.
    LowResourceWarning(
      title = trl("Not enough RAM"),
      description = listOf(
        trl("At least {{req}} RAM is required, but only {{provided}} is available on the host.",
          "req" to requirements.totalMemoryBytes.humanFileSize(),
          "provided" to (totalMemoryBytes ?: 0L).humanFileSize(decimals = 2)
        )
      )
    )
  } else if (!enoughFreeDiskSpace) {
    LowResourceWarning(
      title = trl("Not enough disk space"),
      description = listOf(
        trl("At least {{req}} free disk space is required, but only {{provided}} is available on the host.",
          "req" to requirements.freeDiskSpaceBytes.humanFileSize(),
          "provided" to freeDiskSpaceBytes.humanFileSize(decimals = 2),
          )
      )
    )
  } else {
    // Reached only when all three checks pass.
    null
  }
  return warning
}
