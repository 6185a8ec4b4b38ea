/*
 * Reads, writes and watches a JSON settings file through an okio FileSystem and produces
 * SelfSettings. Reading first tries a strict decode of the whole file. If that fails, it copies
 * the file to a path ending in "~" and rebuilds the settings section by section from the raw JSON
 * tree, using defaults for any section that fails. Saving writes pretty-printed JSON and on
 * Windows first calls Win32Integration on an existing file. Every message goes to the
 * BootstrapLogger when one is given and to tinylog otherwise.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.log.BootstrapLogger
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

class SettingsStorage(
    private val settingsFile: Path,
    private val fileSystem: FileSystem,
    private val bootstrapLogger: BootstrapLogger? = null
) {
    /**
     * Default values are left out when writing. Unknown keys are ignored when reading, and lenient
     * syntax and trailing commas are accepted.
     */
    private val json = Json {
        encodeDefaults = false
        ignoreUnknownKeys = true
        isLenient = true
        allowTrailingComma = true
        prettyPrint = true
    }

    /**
     * With the flag off, a missing file returns default settings and nothing is created on disk.
     * With it on, a missing or zero-length file is first written as "{}", which decodes to
     * defaults.
     */
    fun readSettings(createFileIfMissingOrEmpty: Boolean = false): SelfSettings {
        if (createFileIfMissingOrEmpty) {
            createFileIfMissingOrEmpty()
        } else {
            if (!fileSystem.exists(settingsFile)) return SelfSettings()
        }
        return try {
            fileSystem.source(settingsFile).buffer().use { json.decodeFromBufferedSource<SelfSettings>(it) }
        } catch (t: Throwable) {
            bootstrapLogger?.error("Failed to deserialize settings", t) ?: Logger.error(t, "Failed to deserialize settings")
            // make a backup copy of the broken settings
            fileSystem.copy(settingsFile, "$settingsFile~".toPath())
            // If the text is not valid JSON at all, an empty object is used, and loadSettingsSafe
            // then returns defaults for every section.
            loadSettingsSafe(try {
                fileSystem.source(settingsFile).buffer().use { json.parseToJsonElement(it.readUtf8()) }
            } catch (t: Throwable) {
                JsonObject(emptyMap())
            })
        }
    }

    /**
     * The sink replaces the whole file. Only fields that differ from their defaults are written,
     * because encodeDefaults is false.
     */
    fun saveSettings(settings: SelfSettings) {
        if (OS.isWindows && fileSystem.exists(settingsFile)) {
            // This runs only when the file already exists. It resets the file's Windows attributes
            // before the sink opens it.
            Win32Integration.setFileAttributesNormal(settingsFile.toFile())
        }
        fileSystem.sink(settingsFile).buffer().use { json.encodeToBufferedSink(settings, it) }
    }

    /**
     * Directories are created only for a missing file. If metadataOrNull returns null for an
     * existing file, that file is left untouched.
     */
    private fun createFileIfMissingOrEmpty() {
        if (!fileSystem.exists(settingsFile)) {
            bootstrapLogger?.info("$settingsFile doesn't exist -> creating a new one") ?: Logger.info("$settingsFile doesn't exist -> creating a new one")
            settingsFile.parent?.let {
                fileSystem.createDirectories(it)
            }
            fileSystem.sink(settingsFile).buffer().use { it.writeUtf8("{}") }
        } else if (fileSystem.metadataOrNull(settingsFile)?.size == 0L) {
            bootstrapLogger?.warn("$settingsFile is empty") ?: Logger.warn("$settingsFile is empty")
            fileSystem.sink(settingsFile).buffer().use { it.writeUtf8("{}") }
        }
    }

    /**
     * Suspends for as long as the event flow runs, so it should be launched in a coroutine scope
     * the caller can cancel.
     */
    @OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
    internal suspend fun watchSettingsFileForChanges(
        fileSystemWatcher: FileSystemWatcher,
        onFileChanged: suspend () -> Unit
    ) {
        fileSystemWatcher.watch(settingsFile)

        // The filter drops events for other files. debounce waits 100 ms after the last event, so
        // a burst of writes triggers one callback. collectLatest cancels a callback that is still
        // running when a newer event settles.
        fileSystemWatcher.events
            .filter { it.file == settingsFile }
            .debounce(100.milliseconds)
            .collectLatest {
                onFileChanged()
            }
    }

    /**
     * Each section is decoded on its own, so a malformed "ui" object does not lose the values in
     * "proxy" or "projects".
     */
    private fun loadSettingsSafe(rawSettings: JsonElement): SelfSettings {
        if (rawSettings !is JsonObject) return SelfSettings()

        // Projects are read as a map of raw objects, and each one is decoded separately. One bad
        // project becomes a default ProjectSettings. A bad "projects" node becomes an empty map.
        val projects = loadSafe(
            rawSettings,
            MapSerializer(String.serializer(), JsonObject.serializer()),
            "projects"
        ).mapValues { loadSafe(it.value, ProjectSettings.serializer()) }.toMutableMap()

        val proxyType = parseProxyType(rawSettings.primitiveAt("proxy", "type"))

        // When a primitive is missing or has the wrong type, autostart and start_menu_shortcut
        // fall back to true, channel history falls back to 2, and install_location falls back to
        // null.
        return SelfSettings(
            internal = loadSafe(rawSettings, InternalSettings.serializer(), "internal"),
            autostart = rawSettings.primitiveAt("autostart")?.booleanOrNull ?: true,
            startMenuShortcut = rawSettings.primitiveAt("start_menu_shortcut")?.booleanOrNull ?: true,
            install_location = rawSettings.primitiveAt("install_location")?.contentOrNull,
            channelHistory = rawSettings.primitiveAt("channel_rollback_max_history")?.intOrNull ?: 2,
            ordering = loadSafe(rawSettings, OrderingSettings.serializer(), "ordering"),

            projects = projects,
            proxy = ProxySettings(
                type = proxyType,
                configurationUrl = rawSettings.primitiveAt("proxy", "config_url")?.contentOrNull.orEmpty(),
                host = rawSettings.primitiveAt("proxy", "host")?.contentOrNull.orEmpty(),
                port = rawSettings.primitiveAt("proxy", "port").let {
                    // A number and a numeric string both work: 8080 and "8080" each give 8080. The
                    // value "abc" or a missing port gives 0.
                    it?.intOrNull ?: it?.contentOrNull?.toIntOrNull() ?: 0
                },
                auth = loadSafe(rawSettings, ProxyAuthSettings.serializer(), "proxy", "auth")
            ),
            shellScripts = loadSafe(rawSettings, ShellScriptsSettings.serializer(), "shell_scripts"),
            statistics = loadSafe(rawSettings, StatisticsSettings.serializer(), "statistics"),

            network = loadSafe(rawSettings, NetworkSettings.serializer(), "network"),
            ui = loadSafe(rawSettings, UISettings.serializer(), "ui"),
            tools = loadSafe(rawSettings, ToolsSettings.serializer(), "tools"),
            update = loadSafe(rawSettings, UpdateSettings.serializer(), "update"),
            jba = loadSafe(rawSettings, JetBrainsAccountSettings.serializer(), "jetbrains_account"),
        )
    }

    /**
     * If the node at the path is missing or is not an object, for example an array, the serializer
     * decodes an empty object and so returns its own defaults. A decode error is logged at debug
     * level and handled the same way.
     */
    private fun <T> loadSafe(root: JsonObject, serializer: KSerializer<T>, vararg path: String): T {
        try {
            val obj = getNodeSafe(root, path)
            if (obj is JsonObject) {
                return json.decodeFromJsonElement(serializer, obj)
            }
            return json.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
        } catch (t: Throwable) {
            bootstrapLogger?.debug("Failed to parse settings object at ${path.joinToString(".")}") ?: Logger.debug("Failed to parse settings object at ${path.joinToString(".")}")
            return json.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
        }
    }

    /**
     * jsonPrimitive throws when the node is an object or array. For example, "autostart": {} is
     * logged, null is returned, and the caller's default applies.
     */
    private fun JsonObject.primitiveAt(vararg path: String): JsonPrimitive? {
        return try {
            getNodeSafe(this, path)?.jsonPrimitive
        } catch (t: Throwable) {
            val message = "Failed to parse settings node ${path.joinToString(".")}"
            bootstrapLogger?.debug(message, t) ?: Logger.debug(t, message)
            null
        }
    }

    /**
     * A missing or empty value means ProxyType.System. Text that the ProxyType serializer rejects
     * means ProxyType.Disabled.
     */
    private fun parseProxyType(primitive: JsonPrimitive?): ProxyType {
        return try {
            val text = primitive?.contentOrNull
            if (text.isNullOrEmpty()) ProxyType.System else jsonx.decodeFromString(ProxyType.serializer(), text)
        } catch (t: Throwable) {
            bootstrapLogger?.warn("Unknown Proxy type", t) ?: Logger.error(t, "Unknown Proxy type")
            ProxyType.Disabled
        }
    }

    /**
     * Walking stops at the first node that is not an object and returns that node. With "proxy":
     * "x", the path proxy.type yields the primitive "x". A missing key yields null, and the loop
     * then returns null.
     */
    private fun getNodeSafe(root: JsonObject, nodes: Array<out String>): JsonElement? {
        var currentNode: JsonElement? = root
        for (node in nodes) {
            if (currentNode !is JsonObject) {
                return currentNode
            }
            currentNode = currentNode[node]
        }
        return currentNode
    }
}
