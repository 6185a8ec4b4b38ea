package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.EnvironmentViewManager.ModelState

/**
 * Runs the branch for this load state: still loading, failed (with its status text) or loaded.
 * Inline, so the screen body can compose in the branches and return from them.
 */
internal inline fun <T, R> ModelState<T>.fold(onLoading: () -> R, onError: (String) -> R, onLoaded: (T) -> R): R =
    when (this) {
        ModelState.Loading -> onLoading()
        is ModelState.Error -> onError(status)
        is ModelState.Success -> onLoaded(state)
    }
