/*
 * Registers the .desktop channel extension in a polymorphic serializers module, so that the
 * dotDesktop tag decodes back to its class. Tool extension registration is left to the interface's
 * default.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder

class DotDesktopFileExtensionRegistrar : ExtensionRegistrar {
    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        builder.subclass(
            DotDesktopFileChannelExtension::class,
            DotDesktopFileChannelExtension.serializer()
        )
    }

    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        // This adds no tool extension of its own.
        super.registerToolSerializer(builder)
    }
}
