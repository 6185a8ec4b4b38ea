/*
 * Supplies a composable row slot that shows the active account's trimmed full name in an account
 * dropdown, with a fixed placeholder when no account is active. Triggering the dropdown's callback
 * sets a remembered flag that fades in a notice naming the same user as logged out.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.components.gateway.AccountDropdown
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

internal object KitchenSinkAccountDropdown {
    public val accountDropdown: @Composable RowScope.() -> Unit = {
        val accountManager = LocalAccountManager.current
        // Placeholder name when no account is signed in
        val fullName = accountManager.jba.activeAccount.value?.fullName?.trim() ?: "Steve Jobs"
        val loggedOutUser = rememberResettableState(false)
        HorizontalZebra(2.unit, verticalAlignment = Alignment.CenterVertically) {
            AccountDropdown(fullName) {
                // Only local UI state changes here; the account manager is not touched.
                loggedOutUser.value = true
            }
            FastFadeInOut(loggedOutUser.value) {
                Text("$fullName is logged out")
            }
        }
    }
}
