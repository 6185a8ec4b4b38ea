/*
 * Restart notification kinds, written in serialized form as their SerialName strings.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EnterpriseRestartNotificationKind {
    @SerialName("default")
    DEFAULT,
    @SerialName("force-restart")
    FORCE_RESTART,
}
