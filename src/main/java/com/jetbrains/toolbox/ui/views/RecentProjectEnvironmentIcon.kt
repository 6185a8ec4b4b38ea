/*
 * Draws a recent project's environment icon as a composable function object: a 2-unit image tinted
 * with the palette's primary text colour and faded when the project is deleted.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

class RecentProjectEnvironmentIcon(private val project: RecentProjectsState.Project) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // The !! throws if environmentIcon is null; a deleted project is drawn at 0.3 alpha at the
    // same size.
    Image(
      image = project.environmentIcon!!,
      contentDescription = project.name,
      modifier = Modifier.size(2.unit).let { if (project.deleted) it.alpha(0.3f) else it },
      colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
    )
  }
}
