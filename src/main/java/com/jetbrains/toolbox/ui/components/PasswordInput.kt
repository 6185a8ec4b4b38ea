/*
 * Wraps the Crystal library's password field and forwards every parameter to it unchanged, adding
 * only the tooltip text for its show/hide password button. Default arguments come from composition
 * locals (input event delay and text style), so callers inherit the surrounding theme and timing
 * unless they override them.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.LocalOnInputEventDelay
import org.jetbrains.crystal.PasswordInput as CrystalPasswordInput

@Composable
fun PasswordInput(
    value: TextFieldValue,
    modifier: Modifier = Modifier,
    onInputEventDelay: Long = LocalOnInputEventDelay.current,
    onInput: ((value: TextFieldValue) -> Unit)? = null,
    onChange: ((value: TextFieldValue) -> Unit)? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // The I18n instance is read here during composition, because composition locals cannot be read
    // inside the plain tooltip lambda below, which captures this value instead.
    val i18n = LocalI18n.current
    // The tooltip callback receives whether the password is currently shown and maps it to
    // localized text through the private extension below.
    CrystalPasswordInput(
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
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        showPasswordButtonTooltip = { i18n.showPasswordButtonTooltip(it) }
    )
}

/**
 * The label names the action the button will perform, so true (password visible) yields "Hide
 * password" and false yields "Show password".
 */
private fun I18n.showPasswordButtonTooltip(currentlyShowing: Boolean): String {
    return if (currentlyShowing) tr("Hide password")
    else tr("Show password")
}
