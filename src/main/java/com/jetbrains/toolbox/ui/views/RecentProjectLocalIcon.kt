/*
 * Draws the generic icon stored under GenericImageKeys.local as a composable function object,
 * sized 2 units and tinted with the palette's primary text colour.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

class RecentProjectLocalIcon(private val project: RecentProjectsState.Project) : @Composable () -> Unit {

  @Composable
  override fun invoke() {
    // Unlike the environment icon, this icon is never faded for deleted projects; the project only
    // supplies the content description.
    Icon(
      key = GenericImageKeys.local,
      contentDescription = project.name,
      modifier = Modifier.size(2.unit),
      tint = CrystalPalette.General.primaryText.current
    )
  }
}
