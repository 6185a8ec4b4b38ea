/*
 * Pairs a plugin's available-plugin view data with its already-installed flag.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState

data class AboutPluginViewState(
    val availablePlugin: AvailablePluginViewState,
    val alreadyInstalled: Boolean
)
