/*
 * Holds a shared lenient JSON configuration that ignores unknown keys, plus helpers to read a
 * primitive as a string and parse bytes into an object.
 */
package com.jetbrains.toolbox.common

import java.io.ByteArrayInputStream

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

val jsonx = Json {
    ignoreUnknownKeys = true
    isLenient = true
    prettyPrint = true
}

fun JsonElement?.asString(default: String = ""): String {
    // A null element or JSON null yields the default, while a non-primitive element makes
    // jsonPrimitive throw.
    return this?.jsonPrimitive?.contentOrNull ?: default
}

fun parseJsonObject(buf: ByteArray): JsonObject {
    return ByteArrayInputStream(buf).use {
        // jsonObject throws if the top-level value is not an object.
        jsonx.parseToJsonElement(it.readAllBytes().decodeToString()).jsonObject
    }
}
