/*
 * Theme state comes from the supplied dark-mode flow; native theme callbacks are ignored and
 * system theme is reported as supported.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.interop.ThemeCallback
import com.jetbrains.toolbox.theme.ThemeManager
import kotlinx.coroutines.flow.StateFlow

class FrontendThemeManager(
    override val isDarkTheme: StateFlow<Boolean>,
) : ThemeManager {
    override val nativeThemeCallback: ThemeCallback = ThemeCallback { _ -> }
    override val isSystemThemeSupported: Boolean = true
}
