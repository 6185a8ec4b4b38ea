/*
 * Adapts a SelfUpdateViewModel into a callback that takes an UpdateOption, so a settings control
 * can hand each chosen option straight to changeUpdateTo.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState

internal class ChangeUpdateToReference(private val receiver: SelfUpdateViewModel) :
    Function1<InstalledToolSettingsViewState.UpdateOption, Unit> {

    override operator fun invoke(updateOption: InstalledToolSettingsViewState.UpdateOption) {
        receiver.changeUpdateTo(updateOption)
    }
}
