/*
 * Runs a callback when the modified element is clicked with the secondary mouse button. It uses
 * foundation's onClick with a mouse-only matcher.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton

/**
 * The opt-in is needed because onClick with a PointerMatcher is experimental API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Modifier.onRightClick(
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = onClick(
    enabled = enabled,
    matcher = PointerMatcher.mouse(PointerButton.Secondary),
    onClick = onClick
)
