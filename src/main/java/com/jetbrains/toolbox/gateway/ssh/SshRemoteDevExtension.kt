/*
 * Creates the SSH remote provider instance. It looks up the plugin settings store and the
 * coroutine scope from the service locator, then passes both, together with the locator itself, to
 * SshRemoteProvider.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import kotlinx.coroutines.CoroutineScope

class SshRemoteDevExtension : RemoteDevExtension {

    override fun createRemoteProviderPluginInstance(serviceLocator: ServiceLocator): RemoteProvider {
        val settingsStore = serviceLocator.getService(PluginSettingsStore::class.java)
        val pluginScope = serviceLocator.getService(CoroutineScope::class.java)
        return SshRemoteProvider(pluginScope, settingsStore, serviceLocator)
    }
}
