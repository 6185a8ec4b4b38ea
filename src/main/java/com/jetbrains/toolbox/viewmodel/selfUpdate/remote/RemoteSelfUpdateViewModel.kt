/*
 * Satisfies SelfUpdateViewModel without performing any update. It exposes one fixed placeholder
 * state and no what's-new entry, and both commands throw IllegalStateException.
 */
package com.jetbrains.toolbox.viewmodel.selfUpdate.remote

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.flow.StateFlow

class RemoteSelfUpdateViewModel : SelfUpdateViewModel {
    /**
     * Every flag is false, both strings are empty, all lists are empty and both counts are zero.
     * Nothing in this class emits another value.
     */
    override val state: StateFlow<SelfUpdateViewState> = SingleStateFlow(
        SelfUpdateViewState(false, false, null, false, false, "", "", null, emptyList(), 0, 0, emptyList())
    )

    override val whatsNewInCurrentBuild: WhatsNew? = null

    override fun update(force: Boolean) = methodIsNotSupported()

    override fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption) = methodIsNotSupported()

    /**
     * error() throws IllegalStateException. Its Nothing return type lets update and changeUpdateTo
     * use it directly as an expression body.
     */
    private fun methodIsNotSupported(): Nothing = error("method is not supported")
}
