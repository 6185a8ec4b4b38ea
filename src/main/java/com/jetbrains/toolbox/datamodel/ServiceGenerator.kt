package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.valueMatches
import kotlinx.coroutines.flow.StateFlow

/**
 * A tooling service generator. This class is responsible for establishing connections to
 * service instances that allow interaction with these services.
 */
interface ServiceGenerator<out I : ServiceInstance> {

  /**
   * Internal unique id of the tooling service generator.
   */
  val id: String

  /**
   * The list of tooling service instances associated with this service generator.
   */
  val serviceInstances: StateFlow<List<I>>

  /**
   * Whether this generator requires the user to log in.
   */
  val requiresLogin : Boolean

  /**
   * Connect to the tooling service. The tooling service does not need to be authenticated
   * over the network at this point. For example, this can simply store some values locally to
   * perform API requests later with a different method.
   */
  suspend fun connect(config: ServiceConfig)

  /**
   * Disconnect tooling service instance by instanceId.
   */
  suspend fun disconnect(instanceId: String)

  /**
   * Details about the service itself.
   */
  val info: StateFlow<Service>

  /**
   * If there's an update available, update it and return true, return false otherwise.
   */
  fun update(service: Service): Boolean

  /**
   * Checks if the generator matches the search filter.
   *
   * By default this implementation checks the service name, the localized description and the
   * localized product overview description against the filter.
   *
   * @param filter The search filter to apply.
   * @param i18n The i18n object to use for retrieving the localized texts.
   * @return true if the generator matches the filter, false otherwise.
   */
  fun matches(filter: String, i18n: I18n): Boolean {
    // The checks short-circuit in order: name, then translated description, then translated
    // overview HTML. tr is only called when every earlier check fails.
    return info.value.name.valueMatches(filter) ||
      i18n.tr(info.value.description).valueMatches(filter) ||
      i18n.tr(info.value.productOverview.htmlDescription).valueMatches(filter)
  }

  /**
   * Identifier of the service used by fus reports.
   */
  val fusId: String
}
