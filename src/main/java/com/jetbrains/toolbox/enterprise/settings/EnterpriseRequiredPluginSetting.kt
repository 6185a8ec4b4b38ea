/*
 * A serializable pairing of an enterprise setting with an optional, nullable build number version.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseRequiredPluginSetting(
    val enterpriseSetting: EnterpriseSetting,
    val version: BuildNumber?
)
