/*
 * Adapts an Appearance view model into a Boolean callback that forwards each start menu shortcut
 * toggle to onStartMenuShortcutChange.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class StartMenuShortcutChangeReference(private val receiver: SettingsViewModel.Appearance) :
    Function1<Boolean, Unit> {

    override operator fun invoke(enabled: Boolean) {
        receiver.onStartMenuShortcutChange(enabled)
    }
}
