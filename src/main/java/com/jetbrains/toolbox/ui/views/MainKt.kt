package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.body3

// Narrow main header: the app logo, the action row and, when an enterprise config is present,
// the enterprise details.
@Composable
fun NarrowMainHeader(
  selfUpdateViewModel: SelfUpdateViewModel,
  providerSelectorViewModel: ProviderSelectorViewModel
) {
  val accountManager = LocalAccountManager.current
  val uriHandler = LocalUriHandler.current
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val i18n = LocalI18n.current
  val gateway = LocalGatewayIntegration.current
  // Collected as state so the header recomposes when the enterprise config, auth state or active
  // account changes.
  val enterpriseConfig by enterpriseConfigManager.config.collectAsState()
  val enterpriseAccountProvider = accountManager.enterprise
  val enterpriseAuthState by enterpriseAccountProvider.authState.collectAsState()
  val activeEnterpriseAccount by enterpriseAccountProvider.activeAccount.collectAsState()

  // The fixed 6-unit height applies only without an enterprise config, so the details row below
  // the logo is not cut off when it is shown.
  TopAppBar(
    modifier = Modifier.let { if (enterpriseConfig == null) it.height(6.unit) else it },
    backgroundColor = Color.Transparent,
    contentColor = LocalContentColor.current,
    elevation = 0.unit, contentPadding = PaddingValues(),
    content = {
      Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.padding(horizontal = 2.unit).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
          AppLogoImage()
          // Takes all width left after the logo, so the actions sit at the right edge.
          Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // Material's TopAppBar lowers content alpha for its content; resetting it to 1 keeps
            // the actions at full opacity.
            CompositionLocalProvider(LocalContentAlpha provides 1f) {
              NarrowMainHeaderActions(gateway, providerSelectorViewModel, selfUpdateViewModel, i18n)
            }
          }
        }

        // Details appear only when both the config and its machineConfig are non-null; otherwise
        // the header is just the logo and actions.
        enterpriseConfig?.machineConfig?.let { config ->
          CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body3) {
            NarrowMainHeaderDetails(activeEnterpriseAccount, i18n, config, enterpriseAuthState, uriHandler, enterpriseAccountProvider, enterpriseConfig)
          }
        }
      }
    }
  )
}
