/*
 * Pairs a serializable VM option value with its provision mode, UNKNOWN when omitted.
 */
package com.jetbrains.toolbox.enterprise.settings

import kotlinx.serialization.Serializable

@Serializable
public data class EnterpriseVmOption(
  val option: VmOptionValue,
  val provisionMode: ProvisionMode = ProvisionMode.UNKNOWN,
)
