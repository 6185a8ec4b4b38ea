/*
 * Holds fixed badge colors in two groups, fill colors in `Background` and foreground colors in
 * `Content`. Each color is a private value behind a public getter, so every read returns the same
 * `ThemeColor` instance. Green and gray appear in both groups under the same names but with
 * different values.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

object BadgeColors {
    object Background {
        private val Pink = CrystalPalette.Statuses.pink
        val pink: ThemeColor get() = Pink

        /**
         * This entry is built from two explicit ARGB literals rather than palette entries, unlike
         * the gray entries.
         */
        private val Green = ThemeColor(Color(0xFFC5E5CC), Color(0xFF436946))
        val green: ThemeColor get() = Green

        private val Gray = ThemeColor(CrystalPalette.Grays.black20, CrystalPalette.Grays.white26)
        val gray: ThemeColor get() = Gray
    }

    object Content {
        /**
         * This entry uses the single-argument `ThemeColor` constructor, while every other entry in
         * this file passes two colors.
         */
        private val White = ThemeColor(CrystalPalette.Grays.white100)
        val white: ThemeColor get() = White

        private val Green = ThemeColor(Color(0xFF1E6B33), Color(0xFFD4FAD7))
        val green: ThemeColor get() = Green

        private val Gray = ThemeColor(CrystalPalette.Grays.black90, CrystalPalette.Grays.white93)
        val gray: ThemeColor get() = Gray
    }
}
