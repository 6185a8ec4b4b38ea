/*
 * Holds six theme colors for the regions of a background: left, large and small top, bottom, and
 * large and small right. The companion object offers two preset sets. One is built from
 * `UnknownBackgroundColors` and the other from `NewUnknownBackgroundColors`.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.gateway.NewUnknownBackgroundColors
import com.jetbrains.toolbox.gateway.UnknownBackgroundColors
import org.jetbrains.crystal.theme.ThemeColor

data class BackgroundColors(
    val left: ThemeColor,
    val topLarge: ThemeColor,
    val topSmall: ThemeColor,
    val bottom: ThemeColor,
    val rightLarge: ThemeColor,
    val rightSmall: ThemeColor,
) {
    companion object {
        /**
         * This is computed once, when the companion object is first initialized. The `oldDefaults`
         * getter returns this same instance on every read, and `NewDefaults` works the same way.
         */
        private val OldDefaults: BackgroundColors = UnknownBackgroundColors.fromPluginColors()

        /**
         * Background colors built from the unknown background colors.
         */
        val oldDefaults: BackgroundColors
            get() = OldDefaults

        private val NewDefaults: BackgroundColors = NewUnknownBackgroundColors.fromPluginColors()

        /**
         * Background colors built from the new unknown background colors.
         */
        val newDefaults: BackgroundColors
            get() = NewDefaults
    }
}
