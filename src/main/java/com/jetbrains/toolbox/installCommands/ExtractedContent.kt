/*
 * Turns a kotlinx JSON tree into plain Kotlin values, mapping arrays to lists and objects to maps
 * recursively, so command decoders can read fields with plain casts. JsonNull yields null through
 * contentOrNull.
 */
@file:JvmName("InstallCommandFactoryKt")

package com.jetbrains.toolbox.installCommands

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

val JsonElement.extractedContent: Any?
    get() = when (this) {
        is JsonPrimitive -> jsonPrimitive.let {
            // Quoted "5" stays a String, while an unquoted 5 becomes Int, 3000000000 overflows Int
            // and becomes Long, and 1.5 becomes Float because floatOrNull is tried before
            // doubleOrNull.
            if (it.isString)
                it.content
            else
                it.booleanOrNull ?: it.intOrNull ?: it.longOrNull ?: it.floatOrNull ?: it.doubleOrNull ?: it.contentOrNull
        }

        is JsonArray -> map { c -> c.extractedContent }
        is JsonObject -> entries.associate { (key, value) -> key to value.extractedContent }
        else -> null
    }
