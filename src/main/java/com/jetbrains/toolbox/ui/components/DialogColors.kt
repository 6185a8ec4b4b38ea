/*
 * Supplies theme-dependent default colors for Dialog. Each getter reads a composition local, so it
 * can only be called from composable code and returns the value currently provided.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.dialogSkrimColor
import org.jetbrains.crystal.theme.CrystalPalette

object DialogColors {
    @get:Composable
    @get:JvmName("getBackground")
    val background: Color
        get() = CrystalPalette.General.popupBackground.current

    /**
     * Follows whatever content color the surrounding composition provides instead of a fixed
     * palette entry.
     */
    @get:Composable
    @get:JvmName("getContent")
    val content: Color
        get() = LocalContentColor.current

    @get:Composable
    @get:JvmName("getBorder")
    val border: Color
        get() = CrystalPalette.General.popupBorder.current

    @get:Composable
    @get:JvmName("getSkrim")
    val skrim: Color
        get() = dialogSkrimColor.current
}
