/*
 * Serializable version record with a quality name and its numeric order.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
data class VersionInfo(val name: String, val qualityName: String, val qualityOrder: Int)
