/*
 * Defines composable row content that shows the shared error-message component with fixed sample
 * text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.components.ErrorMessage

private val errorMessageContent: @Composable RowScope.() -> Unit = {
    ErrorMessage { Text("Something is wrong") }
}
