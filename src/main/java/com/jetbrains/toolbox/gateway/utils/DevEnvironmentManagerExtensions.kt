/*
 * Each lookup reads the current provider list once, matches on id and gives null when nothing
 * matches. environmentState instead stays subscribed to the provider list. It switches to the
 * matching provider's environment list whenever providers change.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import kotlinx.coroutines.flow.StateFlow

/**
 * Look-ups of providers and environments by id across the registered providers.
 */
object DevEnvironmentManagerExtensions {
    /**
     * Reads providers.value once, so a provider registered after this call is not seen. With
     * duplicate ids, the first provider in the list wins.
     */
    fun DevEnvironmentManager.findProvider(providerId: DevEnvironmentProviderId): DevEnvironmentProvider? =
        providers.value.firstOrNull { it.id == providerId }

    /**
     * The provider is chosen by the providerId part of the id. The result is null if that provider
     * is missing or its current list lacks the id.
     */
    fun DevEnvironmentManager.findEnvironment(id: DevEnvironmentId): DevEnvironment? =
        findProvider(id.providerId)?.environments?.value?.firstOrNull { it.id == id }

    /**
     * Follows providers being added and removed and the provider's environment list; null while absent.
     */
    fun DevEnvironmentManager.environmentState(id: DevEnvironmentId): StateFlow<DevEnvironment?> =
        providers.flatMapState { providers ->
            val provider = providers.firstOrNull { it.id == id.providerId }
            // A missing provider maps to a constant null flow, so the state reads null until a
            // matching provider appears.
            provider?.environments?.mapState { envs -> envs.firstOrNull { it.id == id } }
                ?: SingleStateFlow(null)
        }
}
