package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.Entity

/**
 * Renders a UI for a specific entity type
 */
interface EntityRenderer<T: Entity> {

  /**
   * Renders UI for [entity] using default layout
   */
  @Composable
  fun render(entity: T, modifier: Modifier = Modifier)
}
