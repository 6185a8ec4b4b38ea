/*
 * States of the available-tools list: still loading, installation prohibited, waiting for TBE, or
 * loaded tools plus whether TBE is connected.
 */
package com.jetbrains.toolbox.viewmodel.tools

sealed interface DisplayedAvailable {
    data object StillLoading : DisplayedAvailable

    data object InstallationProhibited : DisplayedAvailable

    data object WaitingForTbe : DisplayedAvailable

    data class Tools(
        val tools: List<AvailableToolViewState>,
        val connectedToTbe: Boolean
    ) : DisplayedAvailable
}
