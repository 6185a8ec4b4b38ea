/*
 * Renders a header row shown while a login is in progress: a translated "Logging in…" label
 * followed by a Retry link. Clicking the link asks the enterprise account provider to start a
 * login for the machine config, then opens the returned URI through the UriHandler. The class only
 * holds these dependencies, and its composable invoke draws the row.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.UriHandler

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.i18n.gettext.I18n

import org.jetbrains.crystal.Link

/**
 * Content in the page header while logging in, with a link to retry the login
 */
internal class NarrowMainHeaderLoginContent(
    private val i18n: I18n,
    private val uriHandler: UriHandler,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val actualConfig: TbeMachineConfig
) {

    /**
     * Declared as the invoke operator, so an instance can be called like a composable function.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The trailing space keeps the label from running into the link text.
            Text("${i18n.tr("Logging in…")} ")
            // Keying remember on the three dependencies keeps one click lambda across
            // recompositions until any of them changes; initiateLogin runs only when the link is
            // clicked, never during composition.
            Link(
                text = i18n.tr("Retry"),
                onClick = remember(uriHandler, enterpriseAccountProvider, actualConfig) {
                    { uriHandler.openUri(enterpriseAccountProvider.initiateLogin(actualConfig)) }
                }
            )
        }
    }
}
