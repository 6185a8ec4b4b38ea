/*
 * Adapts an Appearance view model into a Boolean callback that forwards each automatic app update
 * toggle to onUpdateAppAutomaticallyChange.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class UpdateAppAutomaticallyChangeReference(private val receiver: SettingsViewModel.Appearance) :
    Function1<Boolean, Unit> {

    override operator fun invoke(enabled: Boolean) {
        receiver.onUpdateAppAutomaticallyChange(enabled)
    }
}
