/*
 * Extends the API field type with a Compose render function that receives the caller's layout
 * modifier.
 */
package com.jetbrains.toolbox.ui.components.gateway.model

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.UiField

internal interface ComposableUiComponent : UiField {
    @Composable
    fun render(modifier: Modifier)
}
