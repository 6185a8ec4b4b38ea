/*
 * Renders a settings form field with a plain key input above a masked value input, plus a progress
 * spinner that fades in beside the value while it is still loading. State is hoisted: the caller
 * supplies both TextFieldValues and gets each edit back through onKeyInput or onValueInput. The
 * enabled flag applies to both inputs.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.ui.components.PasswordInput
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun KeyWithSecretValue(
  label: String?,
  description: String?,
  keyLabel: String,
  valueLabel: String,
  key: TextFieldValue,
  value: TextFieldValue,
  isValueLoaded: Boolean,
  enabled: Boolean = true,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultFieldPaddings,
  onKeyInput: (TextFieldValue) -> Unit,
  onValueInput: (TextFieldValue) -> Unit,
) {
  // A null label or description is passed to Field as null rather than as a lambda.
  Field(
    modifier = modifier,
    label = label?.let { { Label(it) } },
    description = description?.let { { Text(it) } },
    paddings = paddingValues,
  ) {
    Column {
      Input(
        value = key,
        onValueChange = onKeyInput,
        placeholder = keyLabel,
        enabled = enabled
      )
      HorizontalZebra(
        spacing = 1.5.unit,
        verticalAlignment = Alignment.Bottom
      ) {
        // Keying on isValueLoaded drops and rebuilds the remembered state of this group each time
        // the flag flips.
        key(isValueLoaded) {
          PasswordInput(
            placeholder = valueLabel,
            onChange = onValueInput,
            value = value,
            enabled = enabled
          )
          // Visible only while isValueLoaded is false.
          FadeInOut(visible = !isValueLoaded) {
            CircularProgressIndicator()
          }
        }
      }
    }
  }
}
