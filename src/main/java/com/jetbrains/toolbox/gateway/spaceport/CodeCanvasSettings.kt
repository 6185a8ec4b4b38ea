/*
 * Persists per-environment auto-connect flags and one selected template id in the plugin settings
 * store; the getters return null when nothing is stored.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.diagnostics.Logger

class CodeCanvasSettings(private val store: PluginSettingsStore, private val logger: Logger) {
  private val autoConnectyKey = "CODE_CANVAS_AUTO_CONNECT"
  private val selectedTemplateKey = "spaceportSelectedDevConfiguration"
  /**
   * Builds a per-environment key: prefix CODE_CANVAS_AUTO_CONNECT and id env1 give
   * CODE_CANVAS_AUTO_CONNECT_env1.
   */
  private fun asEnvKey(prefix: String, id: String) = "${prefix}_${id}"

  fun setAutoConnect(environmentId: String, autoConnect: Boolean): Unit {
    store.set(asEnvKey(autoConnectyKey, environmentId), autoConnect.toString())
    logger.info { "Set auto connect for environment ($environmentId) to ($autoConnect)" }
  }

  /**
   * Kotlin's toBoolean yields true only for "true" ignoring case, so any other stored text reads
   * as false.
   */
  fun autoConnectStatus(envId: String): Boolean? = store.get(asEnvKey(autoConnectyKey, envId))?.toBoolean()
  fun saveTemplatePreset(templateId: String) {
    store.set(selectedTemplateKey, templateId)
  }

  fun getTemplatePreset(): String? = store.get(selectedTemplateKey)
}
