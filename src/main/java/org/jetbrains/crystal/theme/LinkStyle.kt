/*
 * Groups a link's normal and hover colors with its text decoration.
 */
package org.jetbrains.crystal.theme

import androidx.compose.ui.text.style.TextDecoration

data class LinkStyle(
    val color: ThemeColor,
    val hoverColor: ThemeColor,
    val textDecoration: TextDecoration,
)
