/*
 * Shows a link inside a row; clicking it asks the given navigator to open the test What's new
 * screen.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen

import org.jetbrains.crystal.Link

@Composable
fun RowScope.WhatsNewLink(navigator: Navigator) {
  Link("Test What's new…") {
    navigator.navigate(Screen.TestWhatsNew)
  }
}
