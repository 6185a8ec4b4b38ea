/*
 * Serializable pair of product code and IDE build, both plain strings.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
data class CodeCanvasRemoteDevToolInfo(
    val productCode: String,
    val ideBuild: String,
)
