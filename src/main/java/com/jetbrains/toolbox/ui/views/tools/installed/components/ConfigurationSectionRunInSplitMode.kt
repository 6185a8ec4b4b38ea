/*
 * Adapts the view model's split-mode handler into a (Boolean) -> Unit callback, passing each new
 * value straight through.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

internal class ConfigurationSectionRunInSplitMode(
    private val receiver: InstalledToolMetaViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.onRunInSplitModeValueChanged(value)
    }
}
