/*
 * Reading this without a provider throws IllegalStateException.
 */
@file:JvmName("KeyEventHandlerKt")

package org.jetbrains.crystal

import androidx.compose.runtime.compositionLocalOf

val LocalKeyEventHandler = compositionLocalOf<KeyEventHandler> {
    error("No Key event Handler provided")
}
