/*
 * Contract for the view model of a dev environment provider page, exposing observable page state
 * plus actions for refresh, the new-environment form, visibility tracking, errors and plugin
 * updates.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface DevEnvironmentProviderViewModel {

    val state: StateFlow<ProviderViewState>

    fun refreshProviderPage(coroutineScope: CoroutineScope)

    fun toggleNewEnvironmentForm()

    fun notifyProviderVisible(visible: Boolean)

    /**
     * Returns a handle the caller owns; it is expected to be closed once the environment is no
     * longer visible.
     */
    fun notifyEnvironmentVisible(environmentId: DevEnvironmentId): AutoCloseable

    suspend fun showGenericError(e: Throwable): SnackbarResult?

    fun installPluginUpdate()
}
