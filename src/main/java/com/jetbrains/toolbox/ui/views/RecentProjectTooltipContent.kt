/*
 * Chooses the tooltip and icon for a recent project's location. A project with an environment icon
 * gets that icon, tinted and faded to 0.3 alpha when deleted, under a tooltip that shows its
 * location. A project without one gets the generic local icon under a translated "Local" tooltip.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

class RecentProjectTooltipContent(
  private val project: RecentProjectsState.Project,
  private val i18n: I18n
) {

  @Composable
  fun Content() {
    // A null environmentIcon is what marks a project as local, so the !! below runs only after
    // this check.
    val isLocal = project.environmentIcon == null
    if (!isLocal)
    {
      TooltipArea(text = project.location) {
        Image(
          image = project.environmentIcon!!,
          contentDescription = project.name,
          modifier = Modifier.size(2.unit).let { if (project.deleted) it.alpha(0.3f) else it },
          colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
        )
      }
    }
    else
    {
      // Only this tooltip text passes through i18n.tr; the other branch shows the raw location
      // string.
      TooltipArea(text = i18n.tr("Local")) {
        Icon(
          key = GenericImageKeys.local,
          contentDescription = project.name,
          modifier = Modifier.size(2.unit),
          tint = CrystalPalette.General.primaryText.current
        )
      }
    }
  }

}
