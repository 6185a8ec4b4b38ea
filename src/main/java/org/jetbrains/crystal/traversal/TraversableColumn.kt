/*
 * Lays out content in a Column while routing Home, End, Page Up, Page Down and the up and down
 * arrow keys to one TraversalContext. Each shortcut first calls ensureKeyboardInputMode, then the
 * matching context method. The context reaches descendants through LocalTraversalContext.
 */
package org.jetbrains.crystal.traversal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalInputModeManager
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.ensureKeyboardInputMode

/**
 * Has no default, so reading it outside a TraversableColumn throws with this message.
 */
internal val LocalTraversalContext = compositionLocalOf<TraversalContext> {
    error("The traversal target is out of traversal context")
}

@Composable
fun TraversableColumn(
    pageSize: Int,
    vararg keys: Any,
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keyed only on pageSize: a new page size yields a fresh context, while changes to keys keep
    // the same instance.
    val context = remember(pageSize) { TraversalContext(pageSize) }
    val inputModeManager = LocalInputModeManager.current

    DisposableShortcutSubscription(inputModeManager) {
        addShortcut(Key.MoveHome, true) {
            inputModeManager.ensureKeyboardInputMode()
            context.home()
        }
        addShortcut(Key.MoveEnd, true) {
            inputModeManager.ensureKeyboardInputMode()
            context.end()
        }
        addShortcut(Key.PageUp, true) {
            inputModeManager.ensureKeyboardInputMode()
            context.pageUp()
        }
        addShortcut(Key.PageDown, true) {
            inputModeManager.ensureKeyboardInputMode()
            context.pageDown()
        }

        addShortcut(Key.DirectionUp, true) {
            inputModeManager.ensureKeyboardInputMode()
            context.up()
        }
        addShortcut(Key.DirectionDown, true) {
            inputModeManager.ensureKeyboardInputMode()
            context.down()
        }
    }

    // When pageSize or any of keys changes, or the column leaves composition, onDispose
    // invalidates the context captured when the effect started.
    DisposableEffect(pageSize, *keys) {
        onDispose {
            context.invalidate()
        }
    }

    // Content runs inside this provider, so targets within it resolve LocalTraversalContext
    // instead of throwing.
    CompositionLocalProvider(
        LocalTraversalContext provides context
    ) {
        Column(
            modifier = modifier,
            verticalArrangement = verticalArrangement
        ) {
            content()
        }
    }
}
