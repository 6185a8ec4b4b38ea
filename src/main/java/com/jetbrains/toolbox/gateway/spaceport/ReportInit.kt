/*
 * Serializable data naming an upload URL, its header string pairs, and the report id.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class ReportInit(
    val uploadUrl: String,
    val headers: List<Pair<String, String>>,
    val reportId: String
)
