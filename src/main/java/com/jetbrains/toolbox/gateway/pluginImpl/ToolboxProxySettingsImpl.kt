/*
 * Exposes the Toolbox proxy configuration to plugins through the ToolboxProxySettings interface.
 * The proxy and selector come from the HTTP client of a new download session, and credentials come
 * from stored settings. Listeners are kept in a concurrent set, and one coroutine in pluginScope
 * notifies them when the proxy settings change.
 */
package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.api.remoteDev.connection.ProxyAuth
import com.jetbrains.toolbox.api.remoteDev.connection.ToolboxProxySettings
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import java.net.Proxy
import java.net.ProxySelector
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import okhttp3.internal.proxy.NullProxySelector
import org.tinylog.kotlin.Logger

class ToolboxProxySettingsImpl(
    private val settings: SettingsManager,
    private val downloadManager: DownloadManager,
    private val pluginScope: CoroutineScope
) : ToolboxProxySettings {
    /**
     * runBlocking holds the calling thread until the session is created.
     */
    override fun getProxy(): Proxy? = runBlocking { downloadManager.createSession().httpClient.proxy }

    override fun getProxyAuth(): ProxyAuth? {
        // An empty username gives null, even if a password is stored.
        return if (settings.settings.value.proxy.auth.username.length > 0) {
            ProxyAuth.Basic(settings.settings.value.proxy.auth.username, settings.proxyPassword)
        } else null
    }

    override fun getProxySelector(): ProxySelector? {
        val proxyMode = settings.settings.value.proxy.type
        // Any other proxy mode returns null without creating a session.
        if (proxyMode == ProxyType.System || proxyMode == ProxyType.Automatic) {
            val selector = runBlocking { downloadManager.createSession().httpClient.proxySelector }
            // A NullProxySelector is reported as null, meaning there is no selector.
            return if (selector is NullProxySelector) {
                null
            } else selector
        }

        return null
    }

    private val listenerFlowSubscribed = AtomicBoolean()
    /**
     * keySet(Unit) turns the map into a thread-safe set, where each added listener maps to Unit.
     */
    private val listenerSet = ConcurrentHashMap<Runnable, Unit>().keySet(Unit)

    override fun addProxyChangeListener(listener: Runnable) {
        listenerSet.add(listener)

        // getAndSet lets only the first registration start the collector, and the flag is never
        // cleared.
        if (!listenerFlowSubscribed.getAndSet(true)) {
            collectSettingsFlowToListeners()
        }
    }

    private fun collectSettingsFlowToListeners() {
        pluginScope.launch {
            // Only proxy changes are passed on: drop(1) skips the value already current when
            // collection starts.
            settings.settings
                .map { it.proxy }
                .distinctUntilChanged()
                .drop(1)
                .collectLatest {
                    listenerSet.forEach { l ->
                        try {
                            l.run()
                        } catch (ex: Throwable) {
                            Logger.error(ex, "Exception while calling plugin proxy listener $l")
                        }
                    }
                }
        }
    }

    override fun removeProxyChangeListener(listener: Runnable) {
        listenerSet.remove(listener)
    }
}
