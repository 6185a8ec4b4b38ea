/*
 * Declares the composition locals the Compose UI reads from its surroundings. Five of them (theme,
 * snackbar manager, snackbar host state, entity renderer helper, settings) throw when read with no
 * provider, so a CompositionLocalProvider must supply them above any reader. The others fall back
 * to a default: the gettext fallback for I18n, background effects on, wide mode off, old default
 * background colors, no custom header and a symmetrical animated border.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf

import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.components.BackgroundColors
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.ui.window.CustomHeaderInfo

val LocalThemeManager = compositionLocalOf<ThemeManager> { error("No ThemeManager provided") }

val LocalI18n = compositionLocalOf<I18n> { Gettext.fallback }

val LocalSnackbarManager = compositionLocalOf<SnackbarManager> { error("No Snackbar Manager provided") }

val LocalSnackbarHostState = compositionLocalOf<SnackbarHostState> { error("No SnackbarHostState provided") }

val LocalEntityRendererHelper = compositionLocalOf<EntityRendererHelper> { error("No EntityRendererHelper provided") }

val LocalUseBackgroundEffects = compositionLocalOf { true }

val LocalIsWideMode = compositionLocalOf { false }

val LocalSettingsManager = compositionLocalOf<SettingsManager> { error("No Settings provided") }

/**
 * The value is a MutableState, so a reader can assign new colors to it and composables that read
 * its value recompose.
 */
val LocalBackgroundColors = compositionLocalOf { mutableStateOf(BackgroundColors.oldDefaults) }

/**
 * Null means no custom window header info was provided.
 */
val LocalCustomHeaderInfo = compositionLocalOf<CustomHeaderInfo?> { null }

val LocalAnimatedBorderStyle = compositionLocalOf { AnimatedBorderStyle.Symmetrical }
