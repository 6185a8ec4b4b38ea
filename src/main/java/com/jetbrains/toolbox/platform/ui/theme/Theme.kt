/*
 * Exposes a single flag telling whether the theme is dark.
 */
package com.jetbrains.toolbox.platform.ui.theme

interface Theme {
    val isDark: Boolean
}
