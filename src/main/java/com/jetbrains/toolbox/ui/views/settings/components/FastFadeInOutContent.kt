/*
 * Shows a translated "Only for Toolbox App" note in a column, animating it in with a fast vertical
 * expand and out with a fast vertical shrink.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition

internal class FastFadeInOutContent(
  private val hidden: Boolean,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // Visibility is the inverse of hidden and is fixed for each instance, so showing or hiding the
    // note needs a new instance with a different flag.
    FastFadeInOut(visible = !hidden,
      enter = fastVerticalExpandTransition,
      exit = fastVerticalShrinkTransition
    ) {
      // The app name goes in as the appName argument rather than as part of the source string.
      Text(LocalI18n.current.tr("Only for {{appName}}", "appName" to "Toolbox App"))
    }
  }
}
