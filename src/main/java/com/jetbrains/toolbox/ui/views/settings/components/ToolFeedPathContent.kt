/*
 * Shows a label and, while the feed source is FILE, fades in a path input that keeps its own
 * TextFieldValue. The input is seeded from state.toolFeedPath, reports text edits to the view
 * model and flags a path lacking a known suffix.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun ToolFeedPathContent(
  state: SettingsViewState.Internal,
  model: SettingsViewModel.Internal
) {
  Text("Path pointing to a feed file (.feed or .feed.xz.signed)", color = LocalContentColor.current)

  FastFadeInOut(state.toolFeedSource == ToolFeedSource.FILE) {
    // The remember has no keys, so while this block stays composed, later changes to
    // state.toolFeedPath do not replace the typed text; a null path starts empty.
    var path by remember { mutableStateOf(TextFieldValue(state.toolFeedPath.orEmpty())) }
    Input(
      path,
      modifier = Modifier.padding(top = 2.5.unit),
      // A non-blank path must end with a known feed file extension
      isError = path.text.isNotBlank() && (!(path.text.endsWith(".feed") || path.text.endsWith(".xz.signed"))),
      onValueChange = remember(model) {
        {
          // Only report real text changes, not selection or composition updates
          if (it.text != path.text) {
            model.onToolFeedPathChange(it.text)
          }
          // This assignment comes after the comparison, since the check must read the previous
          // text; assigning first would make every edit look unchanged.
          path = it
        }
      }
    )
  }
}
