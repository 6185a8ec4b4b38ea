/*
 * Serializable notification body whose fields all have defaults, so a sender sets only what
 * applies, such as an update.
 */
package com.jetbrains.toolbox.intellij.notifications

import kotlinx.serialization.Serializable

@Serializable
data class NotificationPayload(
    val installedPlugins: Set<PluginInfo> = emptySet(),
    val disabledPlugins: Set<PluginInfo> = emptySet(),
    val vmOptionsChanged: Boolean = false,
    val update: Update? = null,
)
