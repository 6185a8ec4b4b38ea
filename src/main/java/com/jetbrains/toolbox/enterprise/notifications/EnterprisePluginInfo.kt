package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * PluginInfo's constructor is private (its instances come from deserialization), so the enterprise
 * side builds its entries the same way.
 */
internal fun enterprisePluginInfo(pluginId: PluginId, pluginName: String?): PluginInfo =
    Json.decodeFromJsonElement(PluginInfo.serializer(), buildJsonObject {
        put("pluginId", pluginId.id)
        put("pluginName", pluginName)
    })
