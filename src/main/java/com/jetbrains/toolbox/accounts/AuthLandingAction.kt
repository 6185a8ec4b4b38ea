package com.jetbrains.toolbox.accounts

/**
 * Used by [AccountProvider] to instruct Toolbox App what to do after an OAuth procedure was performed
 *
 * @param [NONE] Take no action after successful login
 * @param [SHOW_WINDOW] Show Toolbox App window after successful login
 * @param [SHOW_SNACKBAR] Show a notification in native toolbox snackbar after successful login
 */
public enum class AuthLandingAction {
    /**
     * AuthConfiguration uses SHOW_SNACKBAR when a provider sets no landingAction.
     */
    NONE, SHOW_WINDOW, SHOW_SNACKBAR
}
