/*
 * Exposes the agent's environment description in two ways: as a StateFlow that is built once and
 * shared, and as a one-shot read of the most recent description. The shared flow is created on the
 * first request under a mutex and then cached, so every later caller gets the same StateFlow.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The remote host's environment descriptor, as its agent reports it; a descriptor the agent can't
 * fully give falls back to the defaults.
 */
class RemoteEnvironmentDescriptorManager private constructor(
    private val settings: SettingsService,
    private val publishCoroutineScope: CoroutineScope,
) : EnvironmentDescriptorManager {
    private val descriptorLock = Mutex()
    private var cachedDescriptor: StateFlow<EnvironmentDescriptor>? = null

    /**
     * `stateIn` with a scope suspends until the first description arrives, so the first caller
     * waits on the agent. Holding the lock meanwhile keeps a concurrent caller from starting a
     * second collection in the publish scope.
     */
    private suspend fun descriptor(): StateFlow<EnvironmentDescriptor> = descriptorLock.withLock {
        cachedDescriptor ?: settings.getEnvironmentDescription()
            .map { EnvironmentDescriptor.fromDto(it) ?: EnvironmentDescriptor() }
            .stateIn(publishCoroutineScope)
            .also { cachedDescriptor = it }
    }

    override suspend fun getEnvironmentDescriptor(): StateFlow<EnvironmentDescriptor> = descriptor()

    /**
     * Reads the latest description directly, without the cached flow. A DTO that `fromDto` turns
     * into null is replaced by the default descriptor.
     */
    override suspend fun <R> withEnvironmentDescriptor(block: (EnvironmentDescriptor) -> R): R =
        block(EnvironmentDescriptor.fromDto(settings.getMostRecentEnvironmentDescription()) ?: EnvironmentDescriptor())

    companion object {
        // This is the only way to create the manager, because the constructor is private.
        fun safe(settings: SettingsService, publishCoroutineScope: CoroutineScope): EnvironmentDescriptorManager =
            RemoteEnvironmentDescriptorManager(settings, publishCoroutineScope)
    }
}
