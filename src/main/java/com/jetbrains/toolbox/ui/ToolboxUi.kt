package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
internal fun WithLoadingScreen(loadingScreen: @Composable () -> Unit, realViewInitializer: suspend () -> @Composable () -> Unit) {
    val resultState = remember { mutableStateOf<(@Composable () -> Unit)?>(null) }

    // Keyed on Unit, so the initializer runs once while this stays in composition; leaving
    // composition first cancels it.
    LaunchedEffect(Unit) {
        val result = realViewInitializer()
        resultState.value = result
    }

    val result = resultState.value
    if (result == null) {
        loadingScreen()
    } else {
        result()
    }
}
