/*
 * Shows two links side by side with 2 units of spacing and passes each click to the caller's
 * lambda.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

/** Links about an installed tool: its about page ([onFirstAction]) and its release notes ([onSecondAction]). */
@Composable
fun AboutTool(about: InstalledToolAboutViewState, onFirstAction: () -> Unit, onSecondAction: () -> Unit) {
    val i18n = LocalI18n.current
    HorizontalZebra(2.unit) {
        // The first link's text names the tool through the {{appName}} placeholder.
        Link(i18n.tr("About {{appName}}", "appName" to about.toolName), onClick = onFirstAction)
        Link(i18n.tr("Release notes"), onClick = onSecondAction)
    }
}
