/*
 * Holds the provisionable VM option list decoded from JSON; a missing key yields an empty list.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VmOptionsV2(
    @SerialName("provisionableVmOptions")
    val enterpriseVmOptions: List<EnterpriseVmOption> = emptyList()
)
