/*
 * Keeps a list of service generators and a state flow of live service instances. It connects or
 * disconnects a service by id, using a config when connecting.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import kotlinx.coroutines.flow.StateFlow

interface ServiceManager {

    val serviceGenerators: List<ServiceGenerator<ServiceInstance>>

    val serviceInstances: StateFlow<List<ServiceInstance>>

    suspend fun connect(id: String, config: ServiceConfig)

    suspend fun disconnect(id: String)

    /**
     * Scans the list in order and returns the first generator whose id matches, or null when none
     * does. With duplicate ids, the earlier generator wins.
     */
    fun getServiceGenerator(id: String): ServiceGenerator<ServiceInstance>? =
        serviceGenerators.firstOrNull { it.id == id }
}
