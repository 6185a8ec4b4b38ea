/*
 * Renders the Patronus build screen and exposes the injected service to the composable tree
 * through LocalPatronusUiService.
 */
package com.jetbrains.toolbox.patronus.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.patronus.ui.screens.PatronusRobotScreen
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule

class PatronusBuildScreenRenderer(private val uiService: PatronusUiService) : UiRenderModule {
  @Composable
  override fun render(vararg data: Any?) {
    // Expects a Screen.PatronusBuild as the first argument; with an empty array firstOrNull yields
    // null and the cast throws.
    val screen = data.firstOrNull() as Screen.PatronusBuild
    CompositionLocalProvider(
      LocalPatronusUiService provides uiService
    ) {
      PatronusRobotScreen(screen.buildId)
    }
  }

}
