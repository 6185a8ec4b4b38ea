/*
 * Keeps the service instances made by a list of generators and sends connect and disconnect
 * requests to them. At construction it launches one coroutine that passes every service from the
 * remote feed to all generators, and another that gives this manager to the statistics manager
 * through the scheduler. The combined instance list is an eagerly started StateFlow, which
 * disconnect reads to find the owning generator.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn

class ServiceManagerImpl(
    override val serviceGenerators: List<ServiceGenerator<ServiceInstance>>,
    private val remoteApplications: RemoteApplicationsAccess,
    private val statisticsManager: StatisticsManager,
    private val scheduler: BackgroundTaskScheduler,
    coroutineScope: CoroutineScope,
) : ServiceManager {
    init {
        coroutineScope.launch {
            remoteApplications.remoteFeed.collectLatest { container ->
                update(container.services)
            }
        }

        coroutineScope.launch {
            scheduler.runAndSchedule(1.toDuration(DurationUnit.SECONDS)) {
                statisticsManager.reportServiceState(this@ServiceManagerImpl)
            }
        }
    }

    override suspend fun connect(id: String, config: ServiceConfig) {
        // An id that matches no generator is ignored, and if several match, only the first one
        // connects.
        serviceGenerators
            .firstOrNull { it.id == id }
            ?.connect(config)
    }

    override suspend fun disconnect(id: String) {
        // Looks the id up in the current combined snapshot and lets that instance's parent
        // disconnect it; first throws NoSuchElementException if no instance has this id.
        serviceInstances
            .value
            .first { service -> service.id == id }
            .parent
            .disconnect(id)
    }

    fun update(services: Iterable<Service>) {
        // Each service goes to every generator, so two services and three generators make six
        // update calls.
        services.forEach { service ->
            for (serviceGenerator in serviceGenerators) {
                serviceGenerator.update(service)
            }
        }
    }

    // Whenever any generator's instances change, emit the combined instances of all generators.
    override val serviceInstances: StateFlow<List<ServiceInstance>> = channelFlow {
        for (generator in serviceGenerators) {
            launch {
                generator.serviceInstances.collectLatest {
                    // Rebuilding from every generator's current value keeps the list complete even
                    // when only one generator changed, and the order follows serviceGenerators.
                    send(serviceGenerators.flatMap { g -> g.serviceInstances.value })
                }
            }
        }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())
}
