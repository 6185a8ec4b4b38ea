/*
 * Builds an enterprise settings request from the current OS type, kernel version, CPU architecture
 * and build number, plus the given tools and batch flag.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS

fun enterpriseSettingsRequest(tools: List<AppTypeAndBuild> = emptyList(), batch: Boolean = false): EnterpriseSettingsRequest =
  EnterpriseSettingsRequest(
    OS.type,
    OS.getFullKernelVersion(),
    OS.cpuArch,
    Build.buildNumber,
    tools,
    batch
  )
