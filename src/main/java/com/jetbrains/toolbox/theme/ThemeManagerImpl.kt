/*
 * Decides whether the UI is dark by combining the user's theme setting with the last system theme
 * reported through a native callback. The init block evaluates the theme once at startup.
 * Afterwards, both each settings emission and each callback call re-evaluate it, and both paths
 * write the same flow. Init also registers the callback on Windows and Linux. Where system changes
 * aren't supported, it rewrites a System setting to Light.
 */
package com.jetbrains.toolbox.theme

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.ThemeCallback
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.theme.linux.LinuxSystemThemeWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * The main class keeping track of theme
 */
class ThemeManagerImpl(private val settingsManager: SettingsManager,
                       coroutineScope: CoroutineScope) : ThemeManager {
    private val _isDarkTheme = MutableStateFlow(false)

    /**
     * Holds the last value the native callback reported. It stays false until the first callback,
     * so System mode starts light.
     */
    private var systemIsDark = false

    /**
     * Caches the system state, then re-evaluates it against the current settings snapshot.
     */
    override val nativeThemeCallback = ThemeCallback {
        systemIsDark = it
        evaluateTheme(settingsManager.settings.value.ui.theme)
    }

    override val isDarkTheme: StateFlow<Boolean>
        get() = _isDarkTheme.asStateFlow()

    override val isSystemThemeSupported: Boolean

    init {
        evaluateTheme(settingsManager.settings.value.ui.theme)

        // Re-evaluates on each settings emission for as long as coroutineScope lives.
        coroutineScope.launch {
            settingsManager.settings.collectLatest {
                evaluateTheme(it.ui.theme)
            }
        }

        isSystemThemeSupported = when (OS.type) {
            OS.Type.Windows -> {
                NativeInteropWin32.INSTANCE.onThemeChange(nativeThemeCallback)
                true
            }
            OS.Type.Mac -> true
            // On Linux, support is whatever the wrapper's setListenerAndTheme returns.
            OS.Type.Linux -> LinuxSystemThemeWrapper().setListenerAndTheme(nativeThemeCallback)
            else -> {
                Logger.warn("Can't determine OS, so won't listen to system theme changes")
                false
            }
        }

        // Fall back to the light theme when the system theme can't be followed
        settingsManager.updateSettings {
            // For example, an unknown OS with theme System stores Light, and the settings
            // collector then re-evaluates. Any other case keeps the theme.
            var resetUiTheme = if (!isSystemThemeSupported && it.ui.theme == Theme.System) {
                Theme.Light
            } else {
                it.ui.theme
            }
            it.copy(
                    ui = it.ui.copy(
                            theme = resetUiTheme
                    )
            )
        }
    }

    /**
     * For System, it uses the cached systemIsDark, not a fresh query.
     */
    private fun evaluateTheme(userSelectedTheme: Theme) {
        when (userSelectedTheme) {
            Theme.System -> _isDarkTheme.value = systemIsDark
            Theme.Light -> _isDarkTheme.value = false
            Theme.Dark -> _isDarkTheme.value = true
        }
    }
}
