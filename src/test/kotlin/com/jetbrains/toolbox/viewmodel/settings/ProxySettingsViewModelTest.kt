/*
 * Drives the local proxy view model over an in-memory settings manager in two modes. With
 * autoSave, each edit is written to the settings at once. Without it, edits stay in the form state
 * until save is called. The other dependencies are proxies that fail on any call.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.viewmodel.settings.local.LocalProxySettingsViewModel
import java.lang.reflect.Proxy
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.junit.jupiter.api.Test

/** The settings screen's proxy section saves at once, or (onboarding, join) only on save(). */
class ProxySettingsViewModelTest {
    private class Settings : SettingsManager {
        override val settings = MutableStateFlow(SelfSettings())
        override fun updateSettings(transform: (SelfSettings) -> SelfSettings) = settings.update(transform)
        override var proxyPassword = ""
        override var apiKeyHeaderValue = ""
    }

    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> error("not used: ${m.name}") } as T

    /**
     * autoSave is the last constructor argument, and both scopes use the Unconfined dispatcher.
     */
    private fun model(settings: Settings, autoSave: Boolean) = LocalProxySettingsViewModel(
        settings, unused(), unused(), CoroutineScope(Dispatchers.Unconfined), CoroutineScope(Dispatchers.Unconfined), autoSave
    )

    @Test
    fun `edits are stored at once in the settings screen and only on save in a transaction`() {
        val instant = Settings()
        // The host is kept as typed, while an unparsable port such as abc is stored as 0.
        model(instant, autoSave = true).apply { onHostChange("proxy.local"); onPortChange("abc") }
        assertEquals("proxy.local", instant.settings.value.proxy.host)
        assertEquals(0, instant.settings.value.proxy.port)

        val transactional = Settings()
        val form = model(transactional, autoSave = false)
        form.onPortChange("3128")
        // Without autoSave the edit lives only in the form, so the settings still hold the default
        // proxy.
        assertEquals(SelfSettings().proxy, transactional.settings.value.proxy)
        form.save(savePassword = false)
        // On save the port text 3128 is stored as the number 3128, and the form keeps showing the
        // text.
        assertEquals(3128, transactional.settings.value.proxy.port)
        assertEquals("3128", form.state.value.port)
    }
}
