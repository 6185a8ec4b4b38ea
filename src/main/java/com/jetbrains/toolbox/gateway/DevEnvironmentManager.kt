package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.StateFlow

/**
 * The interface used to communicate with Toolbox App to retrieve and register the environment providers
 */
interface DevEnvironmentManager {
    /**
     * The list of providers added to the App
     */
    val providers: StateFlow<List<DevEnvironmentProvider>>

    /**
     * The handler implementation used to ask the user for additional information or allow the user to retry or cancel the last action.
     */
    val uiDialogsHandler: GatewayUiDialogsHandler

    /**
     * Add a provider to Toolbox.
     *
     * @param provider the provider to be added
     */
    fun addProvider(provider: DevEnvironmentProvider)

    /**
     * Remove a provider from Toolbox. If the provider is found, it is closed.
     *
     * @param provider the provider to be removed
     */
    fun removeProvider(provider: DevEnvironmentProvider)
}
