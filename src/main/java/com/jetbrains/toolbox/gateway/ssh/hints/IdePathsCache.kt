/*
 * Keeps a map from key to IDE path lists as one JSON string in a single settings entry. Each
 * update reads the whole map, changes one key and writes all of it back.
 */
package com.jetbrains.toolbox.gateway.ssh.hints

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val IDE_PATHS_KEY = "idePaths"

class IdePathsCache(
  private val store: PluginSettingsStore,
  private val json: Json
) {

  fun getIdePaths(): Map<String, List<String>> {
    return store[IDE_PATHS_KEY]?.let(json::decodeFromString) ?: emptyMap()
  }

  fun registerIdePaths(key: String, paths: List<String>) {
    val idePaths = getIdePaths()
    // An existing key is replaced, e.g. {a:[x]} plus (a to [y]) gives {a:[y]}.
    val newIdePaths = idePaths + (key to paths)
    store[IDE_PATHS_KEY] = json.encodeToString(newIdePaths)
  }

  fun unregisterIdePaths(key: String) {
    val idePaths = getIdePaths()
    val newIdePaths = idePaths - key
    store[IDE_PATHS_KEY] = json.encodeToString(newIdePaths)
  }
}
