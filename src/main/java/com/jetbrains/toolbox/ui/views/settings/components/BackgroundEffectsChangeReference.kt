/*
 * Adapts an Appearance view model into a one-argument callback that passes each chosen
 * BackgroundEffects value straight to onBackgroundEffectsChange.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class BackgroundEffectsChangeReference(private val receiver: SettingsViewModel.Appearance) :
    Function1<BackgroundEffects, Unit> {

    override operator fun invoke(backgroundEffects: BackgroundEffects) {
        receiver.onBackgroundEffectsChange(backgroundEffects)
    }
}
