package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS

private const val MAY_BE_POWERSHELL_CORE_REGEX = "PowerShell 7.(.*)"

/**
 * Keys pair host OS with architecture; pairs not listed have no platform name.
 */
internal val mappedOsArch = mapOf(
  (OS.Linux to Arch.X64) to "Linux_x86_64",
  (OS.Linux to Arch.ARM64) to "Linux_aarch64",
  (OS.Windows to Arch.X64) to "Windows_AMD64",
  (OS.Windows to Arch.ARM64) to "Windows_ARM64",
  (OS.MacOS to Arch.X64) to "Darwin_x86_64",
  (OS.MacOS to Arch.ARM64) to "Darwin_arm64"
)
