/*
 * Holds an immutable snapshot of the plugin lists and flags shown on screen.
 */
package com.jetbrains.toolbox.viewmodel

data class PluginsListViewState(
    val isLoading: Boolean,
    val installed: List<InstalledPluginViewState>,
    val available: List<AvailablePluginViewState>,
    val updatesReadyToApply: Boolean
)
