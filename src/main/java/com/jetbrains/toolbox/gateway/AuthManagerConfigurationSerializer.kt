/*
 * Bridges kotlinx.serialization and a plugin's own account format: each account is written and
 * read as one string that the plugin's auth interface produces and parses.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal class AuthManagerConfigurationSerializer<A : Account> internal constructor(
  pluginId: String,
  private val pluginAuthInterface: PluginAuthInterface<A, *>,
) :
  KSerializer<A> {

    /**
     * The serial name embeds the plugin id, so each plugin's account type gets its own descriptor
     * name.
     */
    override val descriptor: SerialDescriptor =
      buildClassSerialDescriptor("com.jetbrains.toolbox.gateway.auth.PluginAccount.$pluginId")

    /**
     * Reads one string and passes it to the plugin to rebuild the account.
     */
    override fun deserialize(decoder: Decoder): A =
      pluginAuthInterface.deserialize(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: A) {
        encoder.encodeString(pluginAuthInterface.serialize(value))
    }
}
