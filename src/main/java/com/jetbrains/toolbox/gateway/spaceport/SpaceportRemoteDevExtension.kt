package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider

/**
 * Entry point of the built-in spaceport plugin, created by class name with its no-arg constructor.
 */
class SpaceportRemoteDevExtension : RemoteDevExtension {
    override fun createRemoteProviderPluginInstance(serviceLocator: ServiceLocator): RemoteProvider =
        SpaceportProvider(serviceLocator)
}
