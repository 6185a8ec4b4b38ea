package org.jetbrains.crystal.theme

import androidx.compose.ui.graphics.Color

object CrystalPalette {
    object Grays {
        val White100 = Color(0xFFFFFFFF)
        /**
         * The numeric suffix is the alpha in percent: White93 is white at 0.93.
         */
        val White93 = White100.copy(alpha = 0.93F)
        val White83 = White100.copy(alpha = 0.83F)
        val White53 = White100.copy(alpha = 0.53F)
        val White40 = White100.copy(alpha = 0.4F)
        val White26 = White100.copy(alpha = 0.26F)
        val White12 = White100.copy(alpha = 0.12F)
        val White7 = White100.copy(alpha = 0.07F)
        val White5 = White100.copy(alpha = 0.05F)
        /**
         * Black shades are a dark navy, 0xFF1D273D, at the alpha in their name: Black90 is 0.9.
         * Black15 alone is pure black.
         */
        val Black90 = Color(0xFF1D273D).copy(alpha = 0.9F)
        val Black60 = Color(0xFF1D273D).copy(alpha = 0.6F)
        val Black28 = Color(0xFF1D273D).copy(alpha = 0.28F)
        val Black20 = Color(0xFF1D273D).copy(alpha = 0.2F)
        val Black15 = Color(0xFF000000).copy(alpha = 0.15F)
        val Black12 = Color(0xFF1D273D).copy(alpha = 0.12F)
        val Black6 = Color(0xFF1D273D).copy(alpha = 0.06F)
        private val Gray6 = Color(0xFF6C707E)
        private val Gray11 = Color(0xFFCED0D6)
    }

    object Blues {
        val PrimaryAccent = ThemeColor(
            light = Color(0xFF4682FA),
            dark = Color(0xFF167DFF),
        )
        /**
         * Hover is the accent at 0.9 alpha rather than its own hue, so it follows PrimaryAccent
         * when that changes.
         */
        val PrimaryAccentHover = ThemeColor(
            light = PrimaryAccent.light.copy(alpha = 0.9F),
            dark = PrimaryAccent.dark.copy(alpha = 0.9F),
        )
        val SecondaryAccent = ThemeColor(
            light = Color(0xFF315FBD),
            dark = Color(0xFF4CA6FF),
        )
        /**
         * Unlike PrimaryAccentHover, this hover is a separate opaque color and will not follow
         * SecondaryAccent.
         */
        val SecondaryAccentHover = ThemeColor(
            light = Color(0xFF5C89E5),
            dark = Color(0xFF78BCFF)
        )
    }

    object Statuses {
        val Green = ThemeColor(
            light = Color(0xFF0EAB36),
            dark = Color(0xFF78BE5E),
        )
        /**
         * The 0.2-alpha tints derive from their base color, which must stay declared above them
         * because object properties initialize in order.
         */
        val Green20 = ThemeColor(
            light = Green.light.copy(alpha = 0.2F),
            dark = Green.dark.copy(alpha = 0.2F),
        )
        val Red = ThemeColor(
            light = Color(0xFFE55765),
            dark = Color(0xFFD14A6A),
        )
        val Red20 = ThemeColor(
            light = Red.light.copy(alpha = 0.2F),
            dark = Red.dark.copy(alpha = 0.2F),
        )
        val Purple = ThemeColor(
            light = Color(0xFF834DF0),
            dark = Color(0xFFB99BF8),
        )
        val Purple20 = ThemeColor(
            light = Purple.light.copy(alpha = 0.2F),
            dark = Purple.dark.copy(alpha = 0.2F),
        )

        val Yellow = ThemeColor(
            light = Color(0xFFFFAF0F),
            dark = Color(0xFFDDAA34),
        )

        val Pink = ThemeColor(
            light = Color(0xFFEA368A)
        )

        val DarkYellow = ThemeColor(
            light = Color(0xFFDDAA34),
        )
        val DarkYellow20 = ThemeColor(
            light = DarkYellow.light.copy(alpha = 0.2F),
            dark = DarkYellow.dark.copy(alpha = 0.2F)
        )
    }

    object General {
        val WindowBackground = ThemeColor(
            light = Color(0xFFF0F0F0),
            dark = Color(0xFF262930),
        )
        /**
         * Both modes are translucent, so the visible island tone depends on what is drawn behind
         * it.
         */
        val IslandBackground = ThemeColor(
            light = Color(0xFFFFFFFF).copy(alpha = 0.9F),
            dark = Color(0xFF000000).copy(alpha = 0.32F),
        )
        /**
         * Opaque white in light mode, translucent near-black in dark mode.
         */
        val PopupBackground = ThemeColor(
            light = Grays.White100,
            dark = Color(0xFF121314).copy(alpha = 0.95F),
        )
        /**
         * Same light value as PopupBackground, but dark mode is far more transparent: 0.6 against
         * 0.95.
         */
        val NotificationBackground = ThemeColor(
            light = Grays.White100,
            dark = Color(0xFF121314).copy(alpha = 0.6F),
        )

        val PrimaryBackground = ThemeColor(
            light = Grays.Black12,
            dark = Grays.White12,
        )
        val PrimaryText = ThemeColor(
            light = Grays.Black90,
            dark = Grays.White93,
        )
        val SecondaryText = ThemeColor(
            light = Grays.Black60,
            dark = Grays.White53,
        )
        val TertiaryText = ThemeColor(
            light = Grays.Black28,
            dark = Grays.White26,
        )
        val SearchTextSelection = ThemeColor(
            light = Color(0xFFFFB800).copy(alpha = 0.4F),
        )
        val Border = ThemeColor(
            light = Grays.Black20,
            dark = Grays.White26,
        )
        /**
         * The light popup border is the same opaque white as PopupBackground.
         */
        val PopupBorder = ThemeColor(
            light = Grays.White100,
            dark = Grays.White7,
        )
        val Separator = ThemeColor(
            light = Grays.Black12,
            dark = Grays.White12,
        )
        val PopupSeparator = ThemeColor(
            light = Grays.Black12,
            dark = Grays.White12,
        )
        val Hover = ThemeColor(
            light = Grays.Black6,
            dark = Grays.White5,
        )
        val DropdownHover = ThemeColor(
            light = Grays.Black6,
            dark = Grays.White7,
        )
    }
}
