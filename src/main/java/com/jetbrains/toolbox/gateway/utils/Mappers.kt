/*
 * Converts between the gateway's and the UI's environment-id types and maps the API's OS and
 * architecture enums onto the platform's own types, one case per value.
 */
@file:JvmName("MappersKt")

package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.UIDevEnvironmentId
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.CpuArch

/**
 * Only the provider id's underlying value is carried over; the environment id passes through
 * unchanged.
 */
fun DevEnvironmentId.toUIDevEnvironmentId() = UIDevEnvironmentId(providerId.value, environmentId)

fun UIDevEnvironmentId.toDevEnvironmentId() = DevEnvironmentId(
  providerId = DevEnvironmentProviderId(providerId),
  environmentId = environmentId
)

/**
 * The when must be exhaustive, so a new API OS value fails to compile here until it is mapped.
 */
fun mapOs(os: com.jetbrains.toolbox.api.core.OS): OS.Type {
  return when (os) {
    com.jetbrains.toolbox.api.core.OS.Windows -> OS.Type.Windows
    com.jetbrains.toolbox.api.core.OS.Linux -> OS.Type.Linux
    com.jetbrains.toolbox.api.core.OS.MacOS -> OS.Type.Mac
  }
}

fun mapArch(arch: Arch): CpuArch {
  return when (arch) {
    Arch.X64 -> CpuArch.X86_64
    Arch.ARM64 -> CpuArch.ARM64
  }
}
