/*
 * Gives a module a Compose entry point that takes untyped, unchecked arguments.
 */
package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.runtime.Composable

interface UiRenderModule {
  @Composable
  fun render(vararg params: Any?)
}
