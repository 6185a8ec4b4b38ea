/*
 * Renders an installed child tool as a small clickable item that launches it and briefly shows a
 * translated "opening…" description. The public overload unpacks the view state into the private
 * one. The private one keeps a flag that resets itself: a click sets it before calling onLaunch,
 * and the title shows the description only while the flag is true.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter

import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.SmallItem
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import kotlin.time.Duration

import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import org.jetbrains.crystal.animations.rememberResettableState

@Composable
fun ChildTool(
  tool: InstalledToolViewState.ChildTool,
  onLaunch: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // isEnabled and openingStateDuration keep their defaults here, so this path always draws the
  // icon without the black-and-white filter.
  ChildTool(tool.title, tool.icon, onLaunch = onLaunch, modifier = modifier)
}

@Composable
private fun ChildTool(
  title: String,
  icon: Image?,
  isEnabled: Boolean = true,
  onLaunch: () -> Unit,
  modifier: Modifier = Modifier,
  openingStateDuration: Duration = RESETTABLE_STATE_TIMEOUT,
) {
  // Shows the "opening…" hint after a click until the state resets itself
  var openingState by rememberResettableState(false, openingStateDuration)

  SmallItem(
    title = {
      val i18n = LocalI18n.current
      ItemTitle(title, description = openingState.takeIf { it }?.let { i18n.tr("opening…") })
    },
    modifier = modifier,
    onClick = {
      openingState = true
      onLaunch()
    },
    icon = { size ->
      Box(modifier = Modifier.width(ItemSize.L.iconSize), contentAlignment = Alignment.CenterEnd) {
        // The fully qualified name keeps this call apart from the imported platform Image type,
        // which is the type of icon.
        org.jetbrains.crystal.Image(
          image = icon,
          contentDescription = "$title icon",
          modifier = Modifier.size(size),
          colorFilter = if (!isEnabled) ColorFilter.blackAndWhite() else null
        )
      }
    },
  )
}
