/*
 * Converts colors both ways between the Toolbox API types and the Compose and Crystal types,
 * copying the red, green, blue and alpha channels and keeping the light and dark halves apart. The
 * API types are written out in full because both sides use the names ThemeColor and Color.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.ui.graphics.Color

import org.jetbrains.crystal.theme.ThemeColor

fun com.jetbrains.toolbox.api.core.ui.color.ThemeColor.toThemeColor(): ThemeColor =
  ThemeColor(lightThemeColor.toColor(), darkThemeColor.toColor())

fun com.jetbrains.toolbox.api.core.ui.color.Color.toColor(): Color = Color(red, green, blue, alpha)

internal fun ThemeColor.toGatewayThemeColor(): com.jetbrains.toolbox.api.core.ui.color.ThemeColor {
  return com.jetbrains.toolbox.api.core.ui.color.ThemeColor(light.toGatewayColor(), dark.toGatewayColor())
}

private fun Color.toGatewayColor(): com.jetbrains.toolbox.api.core.ui.color.Color {
  return com.jetbrains.toolbox.api.core.ui.color.Color(red, green, blue, alpha)
}
