/*
 * Holds the theme's fixed colors as constants, grouped by role into Grays, Blues, Statuses and
 * General. Grays holds plain Colors. The other groups hold ThemeColor pairs of light and dark
 * values. Many entries are built by calling copy with a new alpha on another entry. Because of
 * this, a derived value must be declared after its source, since object properties are set in
 * declaration order. General builds most of its text, border, separator and hover pairs from
 * Grays: a black shade for light mode and a white shade for dark mode.
 */
package org.jetbrains.crystal.theme

import androidx.compose.ui.graphics.Color

object CrystalPalette {
    /**
     * Plain Colors rather than ThemeColor pairs; General picks one for each mode.
     */
    object Grays {
        val white100 = Color(0xFFFFFFFF)
        /**
         * The numeric suffix is the alpha in percent: white93 is white at 0.93.
         */
        val white93 = white100.copy(alpha = 0.93F)
        val white83 = white100.copy(alpha = 0.83F)
        val white53 = white100.copy(alpha = 0.53F)
        val white40 = white100.copy(alpha = 0.4F)
        val white26 = white100.copy(alpha = 0.26F)
        val white12 = white100.copy(alpha = 0.12F)
        val white7 = white100.copy(alpha = 0.07F)
        val white5 = white100.copy(alpha = 0.05F)
        /**
         * Black shades are a dark navy, 0xFF1D273D, at the alpha in their name: black90 is 0.9.
         * black15 alone is pure black.
         */
        val black90 = Color(0xFF1D273D).copy(alpha = 0.9F)
        val black60 = Color(0xFF1D273D).copy(alpha = 0.6F)
        val black28 = Color(0xFF1D273D).copy(alpha = 0.28F)
        val black20 = Color(0xFF1D273D).copy(alpha = 0.2F)
        val black15 = Color(0xFF000000).copy(alpha = 0.15F)
        val black12 = Color(0xFF1D273D).copy(alpha = 0.12F)
        val black6 = Color(0xFF1D273D).copy(alpha = 0.06F)
        private val gray6 = Color(0xFF6C707E)
        private val gray11 = Color(0xFFCED0D6)
    }

    object Blues {
        val primaryAccent = ThemeColor(
            light = Color(0xFF4682FA),
            dark = Color(0xFF167DFF),
        )
        /**
         * Hover is the accent at 0.9 alpha rather than its own hue, so it follows primaryAccent
         * when that changes.
         */
        val primaryAccentHover = ThemeColor(
            light = primaryAccent.light.copy(alpha = 0.9F),
            dark = primaryAccent.dark.copy(alpha = 0.9F),
        )
        val secondaryAccent = ThemeColor(
            light = Color(0xFF315FBD),
            dark = Color(0xFF4CA6FF),
        )
        /**
         * Unlike primaryAccentHover, this hover is a separate opaque color and will not follow
         * secondaryAccent.
         */
        val secondaryAccentHover = ThemeColor(
            light = Color(0xFF5C89E5),
            dark = Color(0xFF78BCFF)
        )
    }

    object Statuses {
        val green = ThemeColor(
            light = Color(0xFF0EAB36),
            dark = Color(0xFF78BE5E),
        )
        /**
         * Each "20" status entry is its base color at 0.2 alpha in both modes. Because it is
         * derived with copy, it follows the base when the base changes.
         */
        val green20 = ThemeColor(
            light = green.light.copy(alpha = 0.2F),
            dark = green.dark.copy(alpha = 0.2F),
        )
        val red = ThemeColor(
            light = Color(0xFFE55765),
            dark = Color(0xFFD14A6A),
        )
        val red20 = ThemeColor(
            light = red.light.copy(alpha = 0.2F),
            dark = red.dark.copy(alpha = 0.2F),
        )
        val purple = ThemeColor(
            light = Color(0xFF834DF0),
            dark = Color(0xFFB99BF8),
        )
        val purple20 = ThemeColor(
            light = purple.light.copy(alpha = 0.2F),
            dark = purple.dark.copy(alpha = 0.2F),
        )

        val yellow = ThemeColor(
            light = Color(0xFFFFAF0F),
            dark = Color(0xFFDDAA34),
        )

        /**
         * Only a light value is passed, so the dark value is whatever ThemeColor's constructor
         * supplies.
         */
        val pink = ThemeColor(
            light = Color(0xFFEA368A)
        )

        /**
         * Its light value, 0xFFDDAA34, equals yellow's dark value. No dark value is given.
         */
        val darkYellow = ThemeColor(
            light = Color(0xFFDDAA34),
        )
        /**
         * The dark side reads darkYellow.dark, which comes from ThemeColor's default because
         * darkYellow sets none.
         */
        val darkYellow20 = ThemeColor(
            light = darkYellow.light.copy(alpha = 0.2F),
            dark = darkYellow.dark.copy(alpha = 0.2F)
        )
    }

    object General {
        val windowBackground = ThemeColor(
            light = Color(0xFFF0F0F0),
            dark = Color(0xFF262930),
        )
        /**
         * Translucent in both modes: white at 0.9 for light and black at 0.32 for dark.
         */
        val islandBackground = ThemeColor(
            light = Color(0xFFFFFFFF).copy(alpha = 0.9F),
            dark = Color(0xFF000000).copy(alpha = 0.32F),
        )
        val popupBackground = ThemeColor(
            light = Grays.white100,
            dark = Color(0xFF121314).copy(alpha = 0.95F),
        )
        /**
         * Same light value as popupBackground, but dark mode is far more transparent: 0.6 against
         * 0.95.
         */
        val notificationBackground = ThemeColor(
            light = Grays.white100,
            dark = Color(0xFF121314).copy(alpha = 0.6F),
        )

        /**
         * Holds the same pair as separator and popupSeparator: black12 for light and white12 for
         * dark.
         */
        val primaryBackground = ThemeColor(
            light = Grays.black12,
            dark = Grays.white12,
        )
        val primaryText = ThemeColor(
            light = Grays.black90,
            dark = Grays.white93,
        )
        val secondaryText = ThemeColor(
            light = Grays.black60,
            dark = Grays.white53,
        )
        val tertiaryText = ThemeColor(
            light = Grays.black28,
            dark = Grays.white26,
        )
        /**
         * Only the light value is given. It is an orange-yellow at 0.4 alpha.
         */
        val searchTextSelection = ThemeColor(
            light = Color(0xFFFFB800).copy(alpha = 0.4F),
        )
        val border = ThemeColor(
            light = Grays.black20,
            dark = Grays.white26,
        )
        /**
         * The light popup border is the same opaque white as popupBackground.
         */
        val popupBorder = ThemeColor(
            light = Grays.white100,
            dark = Grays.white7,
        )
        val separator = ThemeColor(
            light = Grays.black12,
            dark = Grays.white12,
        )
        val popupSeparator = ThemeColor(
            light = Grays.black12,
            dark = Grays.white12,
        )
        /**
         * Shares its light value, black6, with dropdownHover. In dark mode it uses white5, against
         * dropdownHover's white7.
         */
        val hover = ThemeColor(
            light = Grays.black6,
            dark = Grays.white5,
        )
        val dropdownHover = ThemeColor(
            light = Grays.black6,
            dark = Grays.white7,
        )
    }
}
