/*
 * Serializable descriptor of one tool build, pairing its application type and product code with a
 * version name and build number.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
data class UniversalIntellijToolBuildDescriptorDto(
    val type: ApplicationType,
    val productCode: String,
    val versionName: String,
    val buildNumber: BuildNumber,
)
