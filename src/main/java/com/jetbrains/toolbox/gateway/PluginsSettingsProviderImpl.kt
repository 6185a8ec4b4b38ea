/*
 * Loads a plugin's settings.json from its data directory into a mutable string map and returns a
 * store backed by that map. Every mutation through the store rewrites the whole file from the map.
 * A missing or unreadable file yields empty settings instead of an error.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import kotlinx.serialization.json.jsonPrimitive
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.io.FileNotFoundException

class PluginsSettingsProviderImpl(
    private val pluginDataDirectoryProvider: PluginDataDirectoryProvider,
    private val fileSystem: FileSystem,
) : PluginsSettingsProvider {
    /**
     * Lenient parsing accepts relaxed JSON input, and pretty printing indents the rewritten file.
     */
    private val json = Json {
        isLenient = true
        prettyPrint = true
    }

    override fun forPlugin(id: PluginId): PluginSettingsStore {
        val dir = pluginDataDirectoryProvider.forPlugin(id.id)
        val file = dir.resolve("settings.json")
        // Both failures give empty settings, so the next change through the store overwrites an
        // unreadable file.
        val data = try {
            fileSystem.read(file) { json.decodeFromStream<JsonObject>(inputStream()) }
        } catch (e: FileNotFoundException) {
            Logger.info("Settings file for plugin $id doesn't exist")
            JsonObject(mapOf())
        } catch (e: Exception) {
            Logger.warn(e, "Can't read settings from: $file")
            JsonObject(mapOf())
        }

        // Each top-level value must be a primitive, because an object or array throws here,
        // outside the try. Numbers and booleans keep their text, so 5 becomes "5".
        val state = data.mapValues { it.value.jsonPrimitive.content }.toMutableMap()
        return PluginSettingsStoreImpl(
            state = state,
            onChange = {
                fileSystem.write(file) {
                    // The whole map is serialized again on each change, and every value is written
                    // as a JSON string.
                    json.encodeToStream(JsonObject(state.mapValues { JsonPrimitive(it.value) }), outputStream())
                }
            },
        )
    }

    /**
     * Reads go straight to the shared map. clear, put, putAll and remove each change the map first
     * and then persist it through onChange.
     */
    class PluginSettingsStoreImpl(
        private val state: MutableMap<String, String>,
        private val onChange: () -> Unit,
    ) : PluginSettingsStore, Map<String, String> by state {
        fun clear() {
            state.clear()
            onChange()
        }

        override fun put(key: String, value: String): String? {
            val result = state.put(key, value)
            onChange()
            return result
        }

        override fun putAll(from: Map<out String, String>) {
            state.putAll(from)
            onChange()
        }

        override fun remove(key: String): String? {
            val result = state.remove(key)
            onChange()
            return result
        }
    }
}
