/*
 * Turns the view model's resetAllSettings into a plain () -> Unit callback, forwarding each call
 * directly.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

internal class ConfigurationSectionResetAllSettings(
    private val receiver: InstalledToolMetaViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.resetAllSettings()
    }
}
