/*
 * Shows a prompt asking the user to confirm installing a tool, with its icon, name, version and
 * download size read from the view model. Confirming first pops this screen with
 * navigator.back(true) and only then calls install on the view model. Cancelling by button or by
 * the navigate-back hotkey calls cancel on the view model and does not use the navigator here.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.platform.ui.images.getImage
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.getUnit

@Composable
fun ProposeInstall(viewModel: InstallToolViewModelImpl) {
    val i18n = LocalI18n.current
    // The navigate-back hotkey goes to the same cancel call as the Cancel button, so leaving the
    // prompt by hotkey counts as declining.
    HotkeyEffect(NavigateBack) { viewModel.cancel() }
    val navigator = LocalNavigator.current
    Column(
        modifier = Modifier.fillMaxSize().padding(DefaultViewContentPaddings),
        Arrangement.spacedBy(getUnit(1), Alignment.CenterVertically),
        Alignment.CenterHorizontally,
    ) {
        // The icon is optional on the view model, so a null icon passes a null image rather than
        // failing here.
        Image(
            image = viewModel.icon?.image,
            contentDescription = "",
            modifier = Modifier.size(getUnit(16)),
        )
        // The named pairs fill the matching placeholders in the translated text.
        Label(i18n.tr("Do you want to install {{tool}} {{version}}?", "tool" to viewModel.toolName, "version" to viewModel.toolVersion))
        // The raw download size is formatted by humanFileSize for display.
        SecondaryText(humanFileSize(viewModel.downloadSize))
        Button(
            text = i18n.tr("Install"),
            // The prompt blocks navigation, so it is left first: the licence agreement that
            // install asks for opens as a screen of its own.
            onClick = remember(viewModel) { { navigator.back(true); viewModel.install() } },
            primary = true,
        )
        // Keying remember on the view model keeps the same handler across recompositions and
        // builds a new one only when the view model changes.
        Button(
            text = i18n.tr("Cancel"),
            onClick = remember(viewModel) { viewModel::cancel },
        )
    }
}
