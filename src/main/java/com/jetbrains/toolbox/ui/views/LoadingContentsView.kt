package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.IslandView

/**
 * Shows only a loading indicator in an island titled with viewName.
 */
@Composable
fun LoadingContentsView(viewName: LocalizableString) {
  IslandView(
    title = ViewTitle(title = viewName)
  ) {
    LoadingIndicatorItem()
  }
}
