/*
 * Holds per-IDE overrides for the four directory properties, serialized under their IDE property
 * names. override merges them onto default directories, and asPropertyToPathMap emits only the set
 * ones as property-to-path entries.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.PathWithVariables
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IDEDirectories(
    @SerialName("idea.system.path") val system: PathWithVariables? = null,
    @SerialName("idea.config.path") val config: PathWithVariables? = null,
    @SerialName("idea.log.path") val logs: PathWithVariables? = null,
    @SerialName("idea.plugins.path") val plugins: PathWithVariables? = null
) {
    fun isCustomized(): Boolean =
        system != null || config != null || logs != null || plugins != null

    fun override(defaultConfigDirectories: DefaultConfigDirectories?): DefaultConfigDirectories? {
        if (defaultConfigDirectories == null) {
            // With no defaults, every field must be set; any null one returns null from the whole
            // method through its elvis.
            return DefaultConfigDirectories(
                system = system ?: return null,
                config = config ?: return null,
                plugins = plugins ?: return null,
                logs = logs ?: return null
            )
        }
        // Otherwise each null field falls back to its default, so with only config set, the
        // default system, plugins and logs are kept.
        return DefaultConfigDirectories(
            system = system ?: defaultConfigDirectories.system,
            config = config ?: defaultConfigDirectories.config,
            plugins = plugins ?: defaultConfigDirectories.plugins,
            logs = logs ?: defaultConfigDirectories.logs
        )
    }

    fun asPropertyToPathMap(): Map<String, PathWithVariables> {
        // Keys match the SerialName values, and null fields are left out, so an instance with no
        // field set gives an empty map.
        return buildMap {
            system?.let { put("idea.system.path", it) }
            config?.let { put("idea.config.path", it) }
            logs?.let { put("idea.log.path", it) }
            plugins?.let { put("idea.plugins.path", it) }
        }
    }
}
