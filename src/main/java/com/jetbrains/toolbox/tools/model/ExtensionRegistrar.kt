/*
 * Lets a component register polymorphic serializers for channel and tool extensions; both hooks
 * default to doing nothing.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.modules.PolymorphicModuleBuilder

interface ExtensionRegistrar {
    fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {}
    fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {}
}
