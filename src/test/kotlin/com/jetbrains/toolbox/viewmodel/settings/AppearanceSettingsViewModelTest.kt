/*
 * Builds the local appearance view model on Linux over an in-memory settings manager. It also uses
 * a provider that locks one setting and proxies that answer every call with one fixed value. It
 * reads the first state for lock flags, the Start Menu entry and the theme list. It then changes
 * the zoom and checks both the stored settings and the view state.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAppearanceSettingsViewModel
import java.lang.reflect.Proxy
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.junit.jupiter.api.Test

/** The appearance section shows an organisation-locked setting with its value but locked, offers Start Menu only on Windows, and stores a zoom change. */
class AppearanceSettingsViewModelTest {
    /**
     * Keeps the settings in a state flow; updateSettings applies the transform through update, so
     * a read right after sees the change.
     */
    private class Settings : SettingsManager {
        override val settings = MutableStateFlow(SelfSettings())
        override fun updateSettings(transform: (SelfSettings) -> SelfSettings) = settings.update(transform)
        override var proxyPassword = ""
        override var apiKeyHeaderValue = ""
    }

    /**
     * answer maps each called method's name to its return value; by default any call fails and
     * names the method.
     */
    private inline fun <reified T> fake(crossinline answer: (String) -> Any? = { error("not used: $it") }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    @Test
    fun `locked settings stay visible but locked and a zoom change is stored`() {
        val settings = Settings()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val locked = object : LockedSettingsProvider {
            override val lockedSettings = MutableStateFlow<Collection<LockedSetting>>(listOf(LockedSetting.InstallUpdatesAutomatically))
        }
        val model = LocalAppearanceSettingsViewModel(
            IntellijPreferenceManager(scope), settings, locked, fake<ThemeManager> { false }, fake(), OS.Type.Linux, scope,
            fake<WindowManager> { MutableStateFlow(false) },
        )
        val state = model.state.value
        // The locked setting shows the default value from SelfSettings and is flagged as locked.
        assertEquals(LockableValue(SelfSettings().update.installAutomatically, true), state.updateAppAutomatically)
        // A setting that is not in the locked list stays editable.
        assertEquals(false, state.anonymousStatistics.isLocked)
        // Linux is passed as the OS type, so there is no Start Menu entry.
        assertNull(state.startMenuShortcut)
        assertEquals(listOf(Theme.Light, Theme.Dark), state.availableThemes)

        // For example, 1.25 goes into the stored ui.scale and comes back in the view state.
        model.onScaleChange(1.25f)
        assertEquals(1.25f, settings.settings.value.ui.scale)
        assertEquals(1.25f, model.state.value.scale)
    }
}
