/*
 * Lists plugin rule actions, each with a kebab-case serialized name.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PluginRuleAction {
    @SerialName("force-restrict")
    FORCE_RESTRICT,

    @SerialName("restrict")
    RESTRICT,

    @SerialName("disable")
    DISABLE,

    @SerialName("allow")
    ALLOW,

    @SerialName("auto-install")
    AUTO_INSTALL,

    @SerialName("force-auto-install")
    FORCE_AUTO_INSTALL,

    /**
     * Without a SerialName, UNKNOWN serializes under its own constant name.
     */
    UNKNOWN,
}
