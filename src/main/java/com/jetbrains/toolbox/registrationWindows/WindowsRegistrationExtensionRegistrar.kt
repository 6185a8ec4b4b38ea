/*
 * Registers WindowsRegistrationChannelExtension as a polymorphic subclass of ChannelExtension, so
 * kotlinx.serialization can write and read it among a channel's extensions.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar

import kotlinx.serialization.modules.PolymorphicModuleBuilder
import kotlinx.serialization.modules.subclass

class WindowsRegistrationExtensionRegistrar : ExtensionRegistrar {
    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        builder.subclass(WindowsRegistrationChannelExtension::class)
    }
}
