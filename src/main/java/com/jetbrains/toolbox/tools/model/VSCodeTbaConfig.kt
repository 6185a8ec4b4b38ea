/*
 * Serializable pair of required strings; decoding fails when either field is absent.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class VSCodeTbaConfig(
    val notificationToken: String,
    val tbeAuthCmd: String
)
