/*
 * Keeps a map from string keys to Endpoint values as one JSON string under a single settings-store
 * key. add and remove each decode the stored map, change it, and write the whole map back, while
 * get only decodes it.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

private const val KEY = "CONNECTION_STRINGS_CACHE"

class SshConnectionStringCache(private val store: PluginSettingsStore, private val json: Json) {
    fun add(key: String, endpoint: Endpoint) {
        // Holding this instance's lock across read and write stops two concurrent add or remove
        // calls from overwriting each other's changes.
        synchronized(this) {
            val cacheStr = store.get(KEY)
            // A missing entry or stored JSON null decodes as an empty map, and adding an existing
            // key replaces its endpoint.
            val newMap = (cacheStr?.let { json.decodeFromString(MapSerializer(String.serializer(), Endpoint.serializer()).nullable, it) }
                ?: emptyMap()) + (key to endpoint)

            store.put(KEY, json.encodeToString(MapSerializer(String.serializer(), Endpoint.serializer()), newMap))
        }
    }

    /**
     * Not synchronized, so it may read the store while an add or remove is in progress.
     */
    fun get(): Map<String, Endpoint> =
        store.get(KEY)
            ?.let { json.decodeFromString(MapSerializer(String.serializer(), Endpoint.serializer()).nullable, it) }
            ?: emptyMap()

    fun remove(key: String) {
        synchronized(this) {
            val cacheStr = store.get(KEY)
            // Removing a key that is absent leaves the map unchanged, but it is still written
            // back.
            val newMap = (cacheStr?.let { json.decodeFromString(MapSerializer(String.serializer(), Endpoint.serializer()).nullable, it) }
                ?: emptyMap()) - key

            store.put(KEY, json.encodeToString(MapSerializer(String.serializer(), Endpoint.serializer()), newMap))
        }
    }
}
