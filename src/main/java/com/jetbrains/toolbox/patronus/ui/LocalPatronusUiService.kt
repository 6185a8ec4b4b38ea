/*
 * Supplies PatronusUiService to composables; reading it outside a provider throws an error.
 */
package com.jetbrains.toolbox.patronus.ui

import androidx.compose.runtime.compositionLocalOf

val LocalPatronusUiService = compositionLocalOf<PatronusUiService> {
    error("No PatronusUiService found!")
}
