/*
 * Supplies a composable row slot holding one link that, when clicked, navigates to the end user
 * agreement screen.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.Link

internal object KitchenSinkEndUserAgreementLink {
    public val endUserAgreementLink: @Composable RowScope.() -> Unit = {
        val navigator = LocalNavigator.current
        Link("Open End User Agreement") {
            // Uses the navigator provided by the enclosing composition; none is created here.
            navigator.navigate(Screen.EndUserAgreement)
        }
    }
}
