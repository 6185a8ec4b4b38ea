package com.jetbrains.toolbox.theme

import com.jetbrains.toolbox.interop.ThemeCallback
import kotlinx.coroutines.flow.StateFlow

/**
 * Provides information about the current (dark|light) theme
 */
interface ThemeManager {

    /**
     * Current theme as a [StateFlow]
     */
    val isDarkTheme: StateFlow<Boolean>

    /**
     * Whether, on the given platform, system theme changes are supported
     */
    val isSystemThemeSupported: Boolean

    /**
     * Callback which is called when the system theme changes
     */
    val nativeThemeCallback: ThemeCallback
}
