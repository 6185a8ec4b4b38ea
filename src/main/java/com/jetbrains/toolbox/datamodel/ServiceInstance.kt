package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.valueMatches
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * An instance of a particular tooling service kind.
 */
interface ServiceInstance {
  /**
   * Identity key of the tooling service instance.
   */
  val id: String

  /**
   * The name of the service instance.
   */
  val name: String

  /**
   * Url to a tooling service instance.
   */
  val instanceUrl: String

  /**
   * Domain of the tooling service instance. A domain is extracted from service instance url.
   */
  val domain: String
    get() = instanceUrl.toHttpUrl().host

  /**
   * Corresponding service generator.
   */
  val parent: ServiceGenerator<ServiceInstance>

  /**
   * Can be overridden to support custom search. The default implementation checks whether the service instance name
   * matches the specified filter.
   *
   * @return true if the instance matches the filter, false otherwise.
   */
  fun matches(filter: String): Boolean {
    // Only the name is searched. Unless an implementation overrides this, id, domain and
    // instanceUrl never count toward a match.
    return name.valueMatches(filter)
  }
}
