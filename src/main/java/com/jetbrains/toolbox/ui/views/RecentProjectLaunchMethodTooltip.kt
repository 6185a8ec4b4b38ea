/*
 * Shows a launch method's icon at 2 units inside a tooltip that names the method; a method with no
 * icon draws nothing, not even the tooltip.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit

class RecentProjectLaunchMethodTooltip(private val launchMethod: LaunchMethodViewState)
{
  @Composable
  fun Content() {
    // The method name is used both as the tooltip text and as the image's content description.
    launchMethod.icon?.let { icon ->
        TooltipArea(text = launchMethod.name) {
          Image(
            image = icon,
            contentDescription = launchMethod.name,
            modifier = Modifier.size(2.unit),
          )
        }
    }
  }
}
