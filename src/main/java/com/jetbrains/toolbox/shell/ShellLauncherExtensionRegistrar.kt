/*
 * Registers serializers for the shell launcher channel and tool extensions, so that values of
 * these types can be encoded and decoded through their ChannelExtension and ToolExtension base
 * types.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherChannelExtension
import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension

import kotlinx.serialization.modules.PolymorphicModuleBuilder

internal class ShellLauncherExtensionRegistrar : ExtensionRegistrar {
    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        // Maps the concrete class to its generated serializer.
        builder.subclass(
            ShellLauncherChannelExtension::class,
            ShellLauncherChannelExtension.serializer(),
        )
    }

    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        // Does the same pairing for the tool-level extension under ToolExtension.
        builder.subclass(ShellLauncherToolExtension::class, ShellLauncherToolExtension.serializer())
    }
}
