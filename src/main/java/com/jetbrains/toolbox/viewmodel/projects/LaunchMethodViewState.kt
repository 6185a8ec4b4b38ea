/*
 * Sealed, so every launch method variant must be in this module and package.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.platform.ui.images.Image

sealed interface LaunchMethodViewState {
    val name: String
    val icon: Image?
}
