/*
 * Holds the tag tests use to find the dialog's password input.
 */
package com.jetbrains.toolbox.ui.components.gateway

object AuthDialogTestTags {
    val passwordInput: String
        get() = "authentication-dialog-password-input"
}
