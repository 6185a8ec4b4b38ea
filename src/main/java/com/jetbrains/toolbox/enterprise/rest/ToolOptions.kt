/*
 * Bundles tool options keyed by app type and build with auto-installed tools and services.
 */
package com.jetbrains.toolbox.enterprise.rest

data class ToolOptions(
    val toolOptions: Map<AppTypeAndBuild, ToolV2>,
    val autoInstalledTools: List<AutoInstalledToolV2>,
    val services: List<ServiceV2>,
)
