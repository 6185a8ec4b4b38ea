/*
 * Shows a failed proxy connection status as localized text followed by two links, one to test the
 * connection again and one to open proxy configuration; each link only invokes the callback given
 * at construction.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.Link

internal class IdeServicesConnectionFailureContent(
    private val status: SettingsViewState.Proxy.ConnectionStatus,
    private val i18n: I18n,
    private val onTestConnectionAgain: () -> Unit,
    private val onConfigureProxy: () -> Unit
) {

    @Composable
    fun FlowRowScope.Content() {
        // Callers must pass a Failure status; any other status makes this cast throw
        // ClassCastException.
        Text(
            text = (status as SettingsViewState.Proxy.ConnectionStatus.Failure).message.localize(i18n)
        )
        Link(
            text = i18n.tr("Try again"),
            onClick = onTestConnectionAgain,
        )
        Link(
            text = i18n.tr("Configure proxy"),
            onClick = onConfigureProxy
        )
    }
}
