package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import org.jetbrains.crystal.Button

/**
 * The caller owns the state, and setting it recomposes every reader.
 */
class KitchenSinkZebraLambda(
    private val resolution: MutableState<Duration>
) {
    @Composable
    operator fun invoke(scope: RowScope) {

        // Selection needs exact equality. Any other duration leaves both buttons unselected.
        Button(
            "seconds",
            selected = resolution.value == 1.seconds,
            onClick = {
                resolution.value = 1.seconds
            }
          )

        Button(
            "milliseconds",
            selected = resolution.value == 1.milliseconds,
            onClick = {
                resolution.value = 1.milliseconds
            }
          )
    }
}
