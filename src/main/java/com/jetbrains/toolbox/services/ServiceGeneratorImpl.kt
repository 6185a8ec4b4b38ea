/*
 * Base for service generators. It holds the feed Service info for one fixed id in a state flow and
 * replaces it only when an incoming Service carries that same id.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class ServiceGeneratorImpl<I : ServiceInstance> (
  final override val id: String,
  private val allowsMultipleInstances: Boolean = false
) : ServiceGenerator<I> {

  private val _info: MutableStateFlow<Service> = MutableStateFlow(Service(id))

  override val info: StateFlow<Service> = _info.asStateFlow()

  override val fusId: String = id

  /**
   * On an id match, this publishes the new info to info collectors and returns true. Otherwise it
   * returns false and leaves the current info unchanged.
   */
  override fun update(service: Service): Boolean {
    if (id == service.id) {
      _info.value = service
      return true
    }

    return false
  }

  override fun toString(): String {
    return "${_info.value}"
  }
}
