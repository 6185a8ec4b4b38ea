/*
 * Passes each edited shell script name unchanged to the view model, serving as a (String) -> Unit
 * callback.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

internal class ConfigurationSectionShellScriptName(
    private val receiver: InstalledToolMetaViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        receiver.onShellScriptNameChanged(name)
    }
}
