/*
 * Serializable value bundling an IntelliJ settings location, IDE directories, a default-VM-options
 * flag and optional heap sizes.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.tools.model.IDEDirectories
import kotlinx.serialization.Serializable

/**
 * Both xmx fields are nullable, so either may be absent.
 */
@Serializable
data class IntelliJOptionsDto(
    val defaultSettingsLocation: String,
    val ideDirectories: IDEDirectories,
    val useDefaultVmOptions: Boolean,
    val xmx: String?,
    val defaultXmx: String?
)
