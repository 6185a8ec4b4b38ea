/*
 * Decodes a JSON object whose required data field is kept as an untyped JsonObject;
 * kotlinx.serialization rejects input that lacks it.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class GraphQLResponse(val data: JsonObject)
