/*
 * Shows a label and, while the feed source is URL, fades in a URL input backed by a local
 * TextFieldValue seeded from state.toolFeedUrl. Real text edits go to the view model, and a
 * non-blank URL is flagged unless it ends with .xz.signed.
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
internal fun ToolFeedUrlContent(
  state: SettingsViewState.Internal,
  model: SettingsViewModel.Internal
) {
  Text("URL pointing to a feed file (.feed.xz.signed)", color = LocalContentColor.current)

  FastFadeInOut(state.toolFeedSource == ToolFeedSource.URL) {
    // A null URL starts as empty text, and with no remember keys the typed text is not reset when
    // the view state changes.
    var uri by remember { mutableStateOf(TextFieldValue(state.toolFeedUrl.orEmpty())) }
    // For example, "x/app.feed.xz.signed" passes, but "x/app.feed" is flagged here even though the
    // path input accepts that suffix.
    Input(
      uri,
      modifier = Modifier.padding(top = 2.5.unit),
      // A non-blank URL must point to a signed feed
      isError = uri.text.isNotBlank() && (!(uri.text.endsWith(".xz.signed"))),
      onValueChange = remember(model) {
        {
          // Only report real text changes, not selection or composition updates
          if (it.text != uri.text) {
            model.onToolFeedUrlChange(it.text)
          }
          // This assignment follows the comparison so the comparison still sees the old text.
          uri = it
        }
      }
    )
  }
}
