/*
 * Renders a text input for a millisecond duration, starts it from the given duration, and sends
 * each edit that parses as an integer to the model as a Duration.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.Input

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class MinimumAnimationTimeField(
  private val model: SettingsViewModel.Internal,
  private val duration: Duration,
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    // The text is remembered from the first composition, so later changes to the duration argument
    // do not reset it; after that the field owns its own text.
    var delay: TextFieldValue by remember {
      mutableStateOf(TextFieldValue(duration.inWholeMilliseconds.toString()))
    }

    Input(
      value = delay,
      onValueChange = {
        if (it.text != delay.text) {
          // Edits that only move the cursor or selection keep the same text and are not sent. Text
          // that is not an integer, such as "" or "12a", stays in the field but is not sent, and
          // isError marks it.
          val delayValue = it.text.toIntOrNull()
          // For example, typing 250 sends a Duration of 250 ms.
          if (delayValue != null) model.onNewEnvironmentFormBusyExtensionTimeChange(
            delayValue.toDuration(DurationUnit.MILLISECONDS)
          )
        }
        delay = it
      },
      isError = delay.text.toIntOrNull() == null,
      label = "New environment form minimum animation time (ms)",
    )
  }
}
