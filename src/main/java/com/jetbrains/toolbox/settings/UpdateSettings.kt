package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.tools.model.UpdateFilter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Update-related settings.
 */
@Serializable
data class UpdateSettings internal constructor(
    val filter: UpdateFilter = UpdateFilter(),
    @SerialName("install_automatically")
    val installAutomatically: Boolean = true,
)
