/*
 * Rewrites incoming JSON before it is decoded into VmOptionsV2, so that two input layouts reach
 * the same shape. A payload that already has provisionableVmOptions passes through as is.
 * Otherwise the separate add and remove arrays are merged into one list of option/provisionMode
 * entries. Only decoding is transformed.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object VmOptionsV2Deserializer : JsonTransformingSerializer<VmOptionsV2>(VmOptionsV2.serializer()) {
    override fun transformDeserialize(element: JsonElement): JsonElement {
        // Non-object input is returned untouched, leaving the wrapped serializer to decode or
        // reject it.
        if (element !is JsonObject) return element

        return buildJsonObject {
            if (element.containsKey("provisionableVmOptions")) {
                // Only this key is copied, so any other top-level keys are dropped in both
                // branches.
                put("provisionableVmOptions", element["provisionableVmOptions"]!!)
            } else {
                // Convert the "vmOptionsToAdd"/"vmOptionsToRemove" layout into "provisionableVmOptions"
                val toAdd = element["vmOptionsToAdd"]?.jsonArray.orEmpty().map {
                    val value = it.jsonObject["value"]
                    // Only a forced value of true gives ADD_PERMANENTLY; an absent or unparseable
                    // forced falls back to ADD_ONCE.
                    val forced = it.jsonObject["forced"]?.jsonPrimitive?.booleanOrNull == true
                    value to if (forced) ProvisionMode.ADD_PERMANENTLY else ProvisionMode.ADD_ONCE
                }
                // Each remove entry must be a bare primitive, such as "-Xmx512m", because
                // jsonPrimitive throws on objects or arrays.
                val toRemove = element["vmOptionsToRemove"]?.jsonArray.orEmpty()
                    .map { it.jsonPrimitive to ProvisionMode.REMOVE_ONCE }
                putJsonArray("provisionableVmOptions") {
                    // Adds come before removes, and add entries with no value key are dropped by
                    // mapNotNull.
                    addAll((toAdd + toRemove).mapNotNull { (el, pm) ->
                        el?.let {
                            // Each entry takes the form {option: {value: ...}, provisionMode:
                            // ...}.
                            buildJsonObject {
                                putJsonObject("option") {
                                    put("value", it)
                                }
                                put("provisionMode", JsonPrimitive(pm.toString()))
                            }
                        }
                    })
                }
            }
        }
    }
}
