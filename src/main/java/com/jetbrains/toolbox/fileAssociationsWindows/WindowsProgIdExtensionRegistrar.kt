/*
 * Plugs WindowsProgIdChannelExtension into ChannelExtension polymorphic serialization, so channel
 * data tagged "progId" can be written and read back.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import kotlinx.serialization.modules.PolymorphicModuleBuilder

class WindowsProgIdExtensionRegistrar : ExtensionRegistrar {
    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        // Without this subclass entry, kotlinx polymorphic serialization of ChannelExtension would
        // fail for this type.
        builder.subclass(
            WindowsProgIdChannelExtension::class,
            WindowsProgIdChannelExtension.serializer()
        )
    }
}
