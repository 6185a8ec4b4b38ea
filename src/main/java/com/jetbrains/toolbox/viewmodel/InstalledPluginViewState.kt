/*
 * Immutable view data for one installed plugin, adding version, vendor and an optional marketplace
 * update to the PluginViewState fields.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.platform.ui.images.Image

data class InstalledPluginViewState(
    override val id: PluginId,
    override val name: String,
    val version: BuildNumber,
    override val icon: Image?,
    override val bundled: Boolean,
    val vendor: String,
    override val actionProgress: ActionProgress?,
    val update: MarketplacePluginUpdate?
) : PluginViewState {

    /**
     * Empty named companion, so extension functions can be declared on
     * InstalledPluginViewState.Factory.
     */
    companion object Factory {}
}
