/*
 * Publishes self-update state as a StateFlow, starts an update or changes the update target
 * option. Each update request reports one of four UpdateResult outcomes.
 */
package com.jetbrains.toolbox.viewmodel.selfUpdate

import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.flow.StateFlow

interface SelfUpdateViewModel {
    val state: StateFlow<SelfUpdateViewState>
    val whatsNewInCurrentBuild: WhatsNew?

    fun update(force: Boolean): UpdateResult
    fun changeUpdateTo(updateOption: InstalledToolSettingsViewState.UpdateOption)

    enum class UpdateResult {
        Started, HasBlockers, NoUpdateAvailable, AlreadyRunning
    }
}
