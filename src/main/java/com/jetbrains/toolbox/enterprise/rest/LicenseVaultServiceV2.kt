/*
 * A ServiceV2 variant holding a license vault URL, serialized under "license-vault".
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("license-vault")
data class LicenseVaultServiceV2(
    val url: String,
) : ServiceV2()
