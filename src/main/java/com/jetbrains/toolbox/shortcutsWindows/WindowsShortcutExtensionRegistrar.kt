/*
 * Registers the shortcut channel data for polymorphic serialization, so entries tagged "shortcut"
 * decode to WindowsShortcutChannelExtension.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder

@Suppress("unused")
class WindowsShortcutExtensionRegistrar : ExtensionRegistrar {

    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        // Links the class to its generated serializer; the "shortcut" tag comes from its
        // @SerialName.
        builder.subclass(WindowsShortcutChannelExtension::class, WindowsShortcutChannelExtension.serializer())
    }

    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        // Only calls the interface default, so this registrar adds no tool extension type of its
        // own.
        super.registerToolSerializer(builder)
    }
}
