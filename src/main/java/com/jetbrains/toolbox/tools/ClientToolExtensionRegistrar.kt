/*
 * Registers ClientToolExtension with its generated serializer as a polymorphic subclass of
 * ToolExtension, so kotlinx.serialization can encode and decode it wherever a ToolExtension value
 * is declared.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder

class ClientToolExtensionRegistrar : ExtensionRegistrar {
    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        builder.subclass(ClientToolExtension::class, ClientToolExtension.serializer())
    }
}
