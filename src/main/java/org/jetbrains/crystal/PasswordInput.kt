/*
 * PasswordInput wraps Input, forwarding the field parameters as given and adding a display
 * transformation and a trailing eye button. A remembered boolean picks between
 * PasswordVisualTransformation and no transformation. Clicking the button flips that boolean, and
 * the next composition uses the other transformation and icon. The caller's tooltip lambda
 * receives the current flag so its text can match the state.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.decorations.cursor

@Composable
public fun PasswordInput(
  value: TextFieldValue,
  modifier: Modifier = Modifier,
  onInputEventDelay: Long = LocalOnInputEventDelay.current,
  onInput: ((TextFieldValue) -> Unit)? = null,
  onChange: ((TextFieldValue) -> Unit)? = null,
  enabled: Boolean = true,
  readOnly: Boolean = false,
  label: String? = null,
  placeholder: String? = null,
  isError: Boolean = false,
  textStyle: TextStyle = LocalTextStyle.current,
  keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
  keyboardActions: KeyboardActions = KeyboardActions.Default,
  showPasswordButtonTooltip: (Boolean) -> String,
) {
  // The visibility flag is held inside this composable, so it starts hidden on each new
  // composition, and the caller can neither set nor read it.
  var showValue by remember { mutableStateOf(false) }
  // The value is masked unless the user toggled it visible
  val visualTransformation =
    if (showValue) VisualTransformation.None else PasswordVisualTransformation()

  // Only the display rule and the trailing content differ from a plain Input call.
  Input(
    value = value,
    modifier = modifier,
    onInputEventDelay = onInputEventDelay,
    onInput = onInput,
    onChange = onChange,
    enabled = enabled,
    readOnly = readOnly,
    label = label,
    placeholder = placeholder,
    isError = isError,
    textStyle = textStyle,
    visualTransformation = visualTransformation,
    keyboardOptions = keyboardOptions,
    keyboardActions = keyboardActions,
    trailingContent = {
      TooltipArea(showPasswordButtonTooltip(showValue)) {
        // The button shares the field's enabled flag, so a disabled field cannot be revealed, but
        // a read-only one still can.
        IconButton(
          if (showValue) GenericImageKeys.eye else GenericImageKeys.eyeClosed,
          onClick = { showValue = !showValue },
          modifier = Modifier.cursor(PointerIcon.Hand),
          enabled = enabled,
        )
      }
    },
  )
}
