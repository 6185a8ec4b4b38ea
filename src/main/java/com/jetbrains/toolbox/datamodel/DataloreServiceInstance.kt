/*
 * Fixed ServiceInstance whose id, name and URL are constants, so only the owning generator differs
 * between instances.
 */
package com.jetbrains.toolbox.datamodel

class DataloreServiceInstance(
  override val parent: ServiceGenerator<DataloreServiceInstance>
) : ServiceInstance {

  override val id = "Datalore"
  override val name = "Datalore"

  /**
   * The inherited domain property parses this URL with OkHttp and returns its host.
   */
  override val instanceUrl = "https://datalore.jetbrains.com/?utm_source=product&utm_medium=link&utm_campaign=TBA"
}
