package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.ui.images.Image

/**
 * View state for a provider item in the provider selector.
 */
data class ProviderSelectorViewState(
    val id: DevEnvironmentProviderId,
    val name: String,
    val icon: Image?,
    val updateAvailable: Boolean,
    val isBundled: Boolean,
)
