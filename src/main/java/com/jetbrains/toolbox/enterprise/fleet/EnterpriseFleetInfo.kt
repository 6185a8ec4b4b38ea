/*
 * Serializable pair of strings, written to JSON under the keys jetbrains.tbe.auth and
 * jetbrains.tbe.trust.
 */
package com.jetbrains.toolbox.enterprise.fleet

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseFleetInfo(
    @SerialName("jetbrains.tbe.auth") val toolboxExecutablePath: String,
    @SerialName("jetbrains.tbe.trust") val machineConfigPath: String
)
