/*
 * Data-class implementation of Theme that carries only the dark flag.
 */
package com.jetbrains.toolbox.platform.ui.theme

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class ThemeData(
    override val isDark: Boolean,
) : Theme
