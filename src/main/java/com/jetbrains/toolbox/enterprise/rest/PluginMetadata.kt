/*
 * Models plugin metadata as a sealed hierarchy that kotlinx.serialization encodes polymorphically,
 * using each subtype's SerialName as the type discriminator value.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PluginMetadata {
    @Serializable
    @SerialName("unknown")
    data object UnknownMetadata : PluginMetadata()

    @Serializable
    @SerialName("not-found")
    data object NotFoundPluginMetadata : PluginMetadata()

    @Serializable
    @SerialName("redirect")
    data class RedirectPluginMetadata(val url: String) : PluginMetadata()

    /**
     * The eTag property maps to the "checksum" key, and the private length is still serialized.
     */
    @Serializable
    @SerialName("tbe")
    data class TbePluginMetadata(private val length: Long, @SerialName("checksum") val eTag: String) : PluginMetadata()
}
