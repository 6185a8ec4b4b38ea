/*
 * Shows a centered message stack that fades in after first composition: a remembered target alpha
 * starts at 0, a launched effect sets it to 1, and an animated value follows that target to drive
 * the stack's alpha.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * A composable that shows a message centered in the available space,
 * followed by optional secondary content.
 * There is an optional icon which can be placed above the message
 */
@Composable
fun NoContent(
  message: String,
  modifier: Modifier = Modifier,
    messageContainerModifier: Modifier = Modifier,
    secondaryMessage: (@Composable ColumnScope.() -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
) {
  Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    // Starts transparent and fades in once composed
    var alpha by remember { mutableStateOf(0f) }
    // Animates toward each new target, so the jump of alpha from 0 to 1 becomes a gradual fade.
    val finalAlpha by animateFloatAsState(alpha)
    // Alpha is applied to the stack rather than the Box, so only the stacked content fades.
    VerticalZebra(spacing = 4.unit, modifier = Modifier.alpha(finalAlpha), horizontalAlignment = Alignment.CenterHorizontally) {
        icon?.let { it() }
        // messageContainerModifier affects only the message and secondary content, not the icon.
        Column(modifier = messageContainerModifier, horizontalAlignment = Alignment.CenterHorizontally) {
            SecondaryText(message, style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Medium), textAlign = TextAlign.Center)
            secondaryMessage?.let { it() }
        }
    }
    // The constant Unit key runs this once on entry, so recomposition does not restart the fade.
    LaunchedEffect(Unit) {
      alpha = 1f
    }
  }
}
