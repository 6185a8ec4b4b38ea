/*
 * Provides a content color to a composable subtree. The ThemeColor overload reads its current
 * Color and passes it on to the Color overload.
 */
package org.jetbrains.crystal.theme

import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.graphics.Color

@Composable
fun WithContentColor(
    color: ThemeColor,
    vararg alsoWith: ProvidedValue<*>,
    content: @Composable () -> Unit
) {
    WithContentColor(color.current, *alsoWith, content = content)
}

@Composable
fun WithContentColor(
    color: Color,
    vararg alsoWith: ProvidedValue<*>,
    content: @Composable () -> Unit
) {
    // Content alpha is set to the color's own alpha, so components that read LocalContentAlpha
    // keep that color's opacity.
    CompositionLocalProvider(
        LocalContentColor provides color,
        LocalContentAlpha provides color.alpha,
        *alsoWith,
        content = content
    )
}
