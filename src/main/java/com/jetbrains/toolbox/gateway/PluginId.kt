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

  /** The bare id, as folders, links and logs name the plugin. */
  override fun toString(): String = id
}
