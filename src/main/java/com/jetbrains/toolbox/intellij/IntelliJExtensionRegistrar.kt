/*
 * Registers the IntelliJ-specific channel and tool extension classes with kotlinx.serialization
 * polymorphic builders so they can be encoded and decoded.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * Implementation of the [ExtensionRegistrar] interface for registering IntelliJ-specific extensions.
 */
public class IntelliJExtensionRegistrar : ExtensionRegistrar {
    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        val serializer = IntelliJChannelExtension.serializer()
        // Binds the concrete class to its generated serializer, so a ChannelExtension holding it
        // can be decoded.
        builder.subclass(IntelliJChannelExtension::class, serializer)
    }

    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        val serializer = IntelliJToolExtension.serializer()
        // Same binding for the tool extension hierarchy.
        builder.subclass(IntelliJToolExtension::class, serializer)
    }
}
