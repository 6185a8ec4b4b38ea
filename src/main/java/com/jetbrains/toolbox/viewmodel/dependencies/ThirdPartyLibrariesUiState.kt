/*
 * Immutable UI state carrying the third-party library list the view model decodes.
 */
package com.jetbrains.toolbox.viewmodel.dependencies

import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary

data class ThirdPartyLibrariesUiState(
    val thirdPartyLibraries: List<ThirdPartyLibrary>
)
