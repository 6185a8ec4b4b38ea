/*
 * Provides row content that demonstrates the password input, keeping the typed value in remembered
 * state so that each edit triggers recomposition.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.ui.components.PasswordInput

private val passwordInputContent: @Composable RowScope.() -> Unit = {
    var inputState by remember { mutableStateOf(TextFieldValue("")) }

    PasswordInput(
        value = inputState,
        onInput = { inputState = it },
        label = "Password input",
        placeholder = "Enter a password",
    )
}
