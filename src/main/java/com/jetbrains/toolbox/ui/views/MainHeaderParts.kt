/*
 * Two row layouts for the narrow main header: one holds its action icons, the other the
 * organisation details line. The details row always shows the company name. It then picks at most
 * one status through an ordered when: the first true branch wins, and if none holds, only the name
 * shows.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

/** The narrow header's actions: the provider selector (with remote development on), what's new, the menu. */
@Composable
internal fun NarrowMainHeaderActions(
    gateway: Boolean,
    providerSelectorViewModel: ProviderSelectorViewModel,
    selfUpdateViewModel: SelfUpdateViewModel,
    i18n: I18n,
) {
    // Items are one unit apart and vertically centred in the row.
    Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
        // Without gateway the row starts directly with the what's-new icon.
        if (gateway) ProvidersSelector(providerSelectorViewModel)
        WhatsNewIcon(selfUpdateViewModel)
        MainMenu(selfUpdateViewModel)
    }
}

/**
 * The organisation line under the narrow header: its name, then who is signed in, the login in
 * progress, or the warning that asks to log in.
 */
@Composable
internal fun NarrowMainHeaderDetails(
    activeEnterpriseAccount: ToolboxEnterpriseAccount?,
    i18n: I18n,
    config: TbeMachineConfig,
    enterpriseAuthState: String?,
    uriHandler: UriHandler,
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    enterpriseConfig: EnterpriseConfig?,
) {
    Row(
        Modifier.padding(horizontal = 2.unit, vertical = 0.5.unit),
        horizontalArrangement = Arrangement.spacedBy(1.unit),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SecondaryText(config.companyName)
        // Example: an expired account with a non-null auth state shows the login content. An
        // expired account with a null auth state shows the warning, but only if the configs match.
        when {
            // An expired account falls through to the next branches instead of showing its name.
            activeEnterpriseAccount != null && !activeEnterpriseAccount.expired -> Text(activeEnterpriseAccount.fullName)
            // Passing this gives the login content the row's RowScope.
            enterpriseAuthState != null -> NarrowMainHeaderLoginContent(i18n, uriHandler, enterpriseAccountProvider, config)(this)
            // The compare uses equality. A null enterpriseConfig makes the left side null, which
            // never equals the non-null config, so no warning shows.
            enterpriseConfig?.machineConfig == config -> EnterpriseAuthenticationWarning(config)
        }
    }
}
