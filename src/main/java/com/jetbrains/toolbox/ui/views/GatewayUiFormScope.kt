/*
 * Declares five composable slots, each taking the caller's Modifier, which an implementation fills
 * in to build one form.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal interface GatewayUiFormScope {
  @Composable
  fun icon(modifier: Modifier)

  @Composable
  fun heading(modifier: Modifier)

  @Composable
  fun description(modifier: Modifier)

  @Composable
  fun fields(modifier: Modifier)

  @Composable
  fun actions(modifier: Modifier)
}
