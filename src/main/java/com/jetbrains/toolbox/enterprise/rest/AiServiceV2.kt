/*
 * Polymorphic ServiceV2 variant serialized under the "ai" type tag, holding a URL and an aiEnabled
 * string.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ai")
data class AiServiceV2(val url: String, val aiEnabled: String) : ServiceV2()
