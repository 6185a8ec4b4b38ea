/*
 * Adapts a settings view model into a plain (Boolean) -> Unit callback, passing every boolean it
 * receives unchanged to onFrameFreezeDetectChange.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class FrameFreezeDetectChangeFunction(
    private val receiver: SettingsViewModel.Internal,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.onFrameFreezeDetectChange(value)
    }
}
