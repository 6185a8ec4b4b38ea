/*
 * Registers the enterprise channel and tool extension subclasses with kotlinx.serialization
 * polymorphic modules, so data of these subclasses can be serialized and read back under their
 * base extension types.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder
import kotlinx.serialization.modules.subclass

class EnterpriseExtensionRegistrar : ExtensionRegistrar {
    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<ChannelExtension>) {
        // Adds one concrete subclass with its generated serializer; the base type is fixed by the
        // builder's type parameter.
        builder.subclass(EnterpriseChannelExtension.serializer())
    }

    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<ToolExtension>) {
        builder.subclass(EnterpriseToolExtension.serializer())
    }
}
