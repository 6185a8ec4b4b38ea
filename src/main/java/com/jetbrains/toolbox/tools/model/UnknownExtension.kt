/*
 * Holds an arbitrary JSON object, serialized as the object itself, usable as either a channel or
 * tool extension.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlin.jvm.JvmInline

@Suppress("unused")
@JvmInline
@Serializable
value class UnknownExtension(val obj: JsonObject) :
    ChannelExtension,
    ToolExtension
