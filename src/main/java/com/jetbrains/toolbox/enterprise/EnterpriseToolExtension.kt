/*
 * A serializable tool extension that carries an optional enterprise notification, tagged
 * "enterprise" so polymorphic serialization can pick this subtype.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("enterprise")
data class EnterpriseToolExtension(
    val notification: ToolNotification?
) : ToolExtension
