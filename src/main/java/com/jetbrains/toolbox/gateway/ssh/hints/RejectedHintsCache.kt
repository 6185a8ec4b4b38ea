package com.jetbrains.toolbox.gateway.ssh.hints

/**
 * Key for rejected hints, distinct from IDE_PATHS_KEY so the two never collide.
 */
private const val REJECTED_HINTS_KEY = "REJECTED_HINTS"

/**
 * The ids of environment hints that the user turned down, kept as one JSON list in the plugin's settings.
 */
class RejectedHintsCache(
  private val store: com.jetbrains.toolbox.api.core.PluginSettingsStore,
  private val json: kotlinx.serialization.json.Json,
) {
  fun get(): Set<String> = store[REJECTED_HINTS_KEY]?.let { json.decodeFromString<Set<String>>(it) } ?: emptySet()

  fun add(hintId: String) {
    store[REJECTED_HINTS_KEY] = json.encodeToString(get() + hintId)
  }
}
