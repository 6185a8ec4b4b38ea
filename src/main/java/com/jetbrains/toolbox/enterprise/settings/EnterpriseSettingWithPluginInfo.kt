/*
 * Holds a serializable plugin setting with optional version, vendor, origin and channel, and can
 * reduce it to a plain EnterpriseSetting.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.rest.Origin
import com.jetbrains.toolbox.feed.PluginId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseSettingWithPluginInfo(
    @SerialName("value")
    val pluginId: PluginId,
    val forced: Boolean,
    private val description: String?,
    val pluginVersion: BuildNumber? = null,
    val vendor: String? = null,
    val origin: Origin = Origin.UNKNOWN,
    val channel: String? = null,
) {
    /**
     * Keeps only the id string, forced flag and description; the other plugin details are dropped.
     */
    fun toEnterpriseSetting(): EnterpriseSetting = EnterpriseSetting(pluginId.id, forced, description)
}
