package com.jetbrains.toolbox.api.core.ui.color

/** A colour by its channels, each from 0 to 1. */
data class Color(val red: Float, val green: Float, val blue: Float, val alpha: Float = 1f)

/** A colour for the light theme and one for the dark theme. */
data class ThemeColor(val lightThemeColor: Color, val darkThemeColor: Color = lightThemeColor)

/** The colours of a state badge. */
data class StateColor(val foregroundColor: ThemeColor, val backgroundColor: ThemeColor)
