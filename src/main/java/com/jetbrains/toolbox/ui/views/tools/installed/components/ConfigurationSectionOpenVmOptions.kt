/*
 * Calls openVmOptions on the view model each time this suspend callable is invoked with a
 * coroutine scope.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

import kotlinx.coroutines.CoroutineScope

internal class ConfigurationSectionOpenVmOptions(
    private val model: InstalledToolMetaViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.openVmOptions()
    }
}
