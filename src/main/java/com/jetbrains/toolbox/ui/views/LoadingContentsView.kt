/*
 * Shows a loading placeholder: an island titled with the given localized name, whose body is a
 * spinner centred in the space it gets.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.Loader
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.IslandView

@Composable
fun LoadingContentsView(viewName: LocalizableString) {
  IslandView(
    title = ViewTitle(title = viewName)
  ) {
    LoadingIndicatorItem()
  }
}

/** A spinner in the middle of the space it is given. */
@Composable
internal fun LoadingIndicatorItem() {
  // fillMaxSize makes the box span the island body, so Center puts the spinner in its middle.
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Loader {}
  }
}
