package com.jetbrains.toolbox.patronus.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.Loader

/**
 * Shown while the Patronus state is not known yet: a spinner in the middle of the screen.
 */
@Composable
fun PatronusLoadingFullScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Loader()
    }
}
