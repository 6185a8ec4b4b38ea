package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Serialized as the bare id string, not as an object wrapping it.
 */
@JvmInline
@Serializable
value class PluginId(val id: String) {
  val value: String get() = id
}
