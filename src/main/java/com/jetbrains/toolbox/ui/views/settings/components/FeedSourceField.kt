/*
 * Renders a radio group for choosing the tool feed source. Production is always offered, staging
 * only when the state allows it, and file and URL sources only when the build allows changing the
 * feed. The selected option comes from the model's current state, and a new choice is passed to
 * the model's change handler.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem

@Composable
fun RowScope.FeedSourceField(model: SettingsViewModel.Internal, state: SettingsViewState.Internal) {

  val items = buildList<RadioItem<ToolFeedSource>> {

    add(RadioItem(ToolFeedSource.PRODUCTION, content = {
      BasicText("Production")
    }, description = {
      BasicText("https://feeds.example/toolbox")
    }))
    // The comparison with true means a null flag hides the staging option, just as false does.
    if (state.stagingAsFeedSourceAllowed == true) {
      add(RadioItem(ToolFeedSource.STAGING, content = {
        BasicText("Staging")
      }, description = {
        BasicText("https://feeds.example/toolbox-staging")
      }))
    }
    // File and URL feed sources are only offered in builds that allow changing the feed source
    if (Build.allowChangingFeedSource) {
      // The file and URL options render editable content driven by the state and model instead of
      // fixed text.
      add(RadioItem(ToolFeedSource.FILE, content = {
        ToolFeedPathContent(state, model)
      }, description = {
        BasicText("Selected {os}.json file")
      }))
      add(RadioItem(ToolFeedSource.URL, content = {
        ToolFeedUrlContent(state, model)
      }, description = {
        BasicText("API endpoint")
      }))
    }
  }
  // The selection is read from the model's live state, not from the state parameter, and falls
  // back to production when that state is null or holds no source.
  RadioButtonGroup(items = items,
    selectedValue = model.state.value?.toolFeedSource
      ?: ToolFeedSource.PRODUCTION, modifier = Modifier.padding(start = 20.dp), onCheckedChange = model::onToolFeedSourceChange)
}
