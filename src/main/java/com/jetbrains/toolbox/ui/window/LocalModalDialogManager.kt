package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Composition local that hands composables the dialog manager; reading it without a provider
 * throws IllegalStateException.
 */
val LocalModalDialogManager: ProvidableCompositionLocal<ComposeModalDialogManager> = compositionLocalOf { error("No LocalModalDialogManager provided") }
