/*
 * Keeps at most one Datalore service instance and exposes it as a list flow, seeded from a
 * connected flag held in persisted storage. connect checks the config type, sets the flag,
 * publishes a new instance and opens a web page. disconnect clears the flag and the instance. In
 * both paths storage is written before the in-memory flow, so the saved flag and the visible list
 * end up matching.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

internal class DataloreServiceGeneratorImpl(
  private val storageManager: StorageManager,
  private val urlHandler: UrlHandler
) : ServiceGeneratorImpl<DataloreServiceInstance>(id = "Datalore") {

  override val requiresLogin = false

  /**
   * Null when storage says not connected. The flag is read only here, at construction; afterwards
   * only connect and disconnect change this flow.
   */
  private val _instance = MutableStateFlow(
    value = if (storageManager.storage.value.dataloreConnected) {
      DataloreServiceInstance(this)
    } else {
      null
    }
  )

  override val serviceInstances: StateFlow<List<DataloreServiceInstance>> = _instance.mapState { listOfNotNull(it) }

  override suspend fun connect(config: ServiceConfig) {
    // A config of any other type returns at once, leaving storage, the instance and the browser
    // untouched.
    val config = config as? DataloreServiceConfig ?: return

    storageManager.storage.update {
      it.copy(dataloreConnected = true)
    }

    val instance = DataloreServiceInstance(this)
    _instance.value = instance

    urlHandler.openUrl(DATALORE_URL)
  }

  /**
   * instanceId is not checked: with at most one instance, any id clears it.
   */
  override suspend fun disconnect(instanceId: String) {
    storageManager.storage.update {
      it.copy(dataloreConnected = false)
    }

    _instance.value = null
  }

  companion object {
    private const val DATALORE_URL = "https://www.jetbrains.com/datalore?utm_source=product&utm_medium=link&utm_campaign=TBA"
  }
}
