/*
 * Renders the flow for joining an organization's IDE Services server. JoinEnterpriseScreen reads
 * the join view model's state and shows one of three screens: a connection test, a proposal of the
 * machine configuration, or proxy settings. The first two screens share one layout, an island
 * around a scrollable column. Both bind the NavigateBack hotkey to viewModel.done().
 * EnterpriseConfig draws a proposed configuration (logo, title, analytics notice, server link with
 * optional certificate help) and ends with IdeServicesConnection, which shows the proxy view
 * model's connection status.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.TRAY_WIDGET_WIDTH
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.views.onboarding.ProxySettingsView
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import java.security.cert.X509Certificate

import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun JoinEnterpriseScreen(viewModel: JoinEnterpriseViewModel) {
    // collectAsState subscribes to the state flow, so every new state recomposes this function and
    // may switch the screen shown.
    val state by viewModel.state.collectAsState()

    // Binding the screen to a val lets the ProposeConfig branch smart-cast and read
    // configSuggestion. Back from the proxy screen always leads to the proposal screen, never to
    // the connection test.
    when (val screen = state.screen) {
        is JoinEnterpriseViewModel.Screen.Connecting -> TestEnterpriseConnection(
            viewModel,
            onConfigureProxy = { viewModel.showProxySettings() }
        )

        is JoinEnterpriseViewModel.Screen.ProposeConfig -> ProposeEnterpriseConfig(
            viewModel,
            screen.configSuggestion.config,
            onConfigureProxy = { viewModel.showProxySettings() }
        )

        is JoinEnterpriseViewModel.Screen.ProxySettings -> ProxySettingsView(
            proxySettingsViewModel = viewModel.proxySettingsViewModel,
            onBack = { viewModel.showProposeConfig() },
        )
    }
}

@Composable
private fun TestEnterpriseConnection(
    viewModel: JoinEnterpriseViewModel,
    onConfigureProxy: () -> Unit
) {
    val i18n = LocalI18n.current
    // Keyed on viewModel, the remembered lambda keeps its identity across recompositions and is
    // rebuilt only when a different view model arrives.
    val done: () -> Unit = remember(viewModel) { {
        viewModel.done()
    }}

    // The back hotkey finishes the flow through done() instead of stepping to an earlier screen.
    HotkeyEffect(NavigateBack, done)

    Island(Modifier.padding(1.unit), PaddingValues()) {
        // The content keeps a minimum height of 602 dp even when short, and the scrollbar stays
        // visible whether or not scrolling is needed.
        ScrollableColumn(
            Modifier.fillMaxSize(),
            contentModifier = Modifier.padding(5.unit).heightIn(min = 602.dp),
            scrollbarAlwaysVisible = true
        ) {
            // The body comes from a separate content object, and with(...) { invoke() } runs its
            // invoke inside this column's scope.
            with(ProposeEnterpriseConfigTestEnterpriseConnectionContent(i18n, viewModel, onConfigureProxy)) { invoke() }
        }
    }
}

@Composable
private fun ProposeEnterpriseConfig(
    viewModel: JoinEnterpriseViewModel,
    machineConfig: TbeMachineConfig,
    onConfigureProxy: () -> Unit
) {
    val i18n = LocalI18n.current

    val done: () -> Unit = remember(viewModel) { {
        viewModel.done()
    }}

    HotkeyEffect(NavigateBack, done)

    Island(Modifier.padding(1.unit), PaddingValues()) {
        ScrollableColumn(
            Modifier.fillMaxSize(),
            contentModifier = Modifier.padding(5.unit).heightIn(min = 602.dp),
            scrollbarAlwaysVisible = true
        ) {
            // The content object is called with the column scope passed explicitly as this.
            ProposeEnterpriseConfigColumnContent(machineConfig, viewModel, onConfigureProxy, i18n)(this)
        }
    }
}

@Composable
fun EnterpriseConfig(
    machineConfig: TbeMachineConfig,
    proxySettingsViewModel: SettingsViewModel.Proxy,
    onTestConnectionAgain: () -> Unit,
    onConfigureProxy: () -> Unit,
) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current

    Column(modifier = Modifier.padding(top = 5.unit)) {
        // Without a logo URL, a 140 dp spacer takes the logo's place, so the title sits at the
        // same height either way.
        machineConfig.companyLogoUrl?.let { logoDataUrl ->
            ImageFromDataUrl(logoDataUrl.run { DataUrl(this) }, Modifier.size(140.dp), "")
        } ?: Spacer(Modifier.height(140.dp))
        Spacer(Modifier.height(3.5.unit))
        // Non-breaking spaces keep the service name on one line when the title wraps at the 300 dp
        // width limit.
        Text(
            i18n.tr(
                "Join {{companyName}} on {{ideServicesName}}",
                "companyName" to machineConfig.companyName, "ideServicesName" to "JetBrains\u00A0IDE\u00A0Services"
            ),
            modifier = Modifier.widthIn(max = 300.dp),
            style = MaterialTheme.typography.h1
        )
        Spacer(Modifier.height(2.5.unit))
        Column(modifier = Modifier.widthIn(max = 300.dp)) {
            // A missing analytics section counts the same as analytics being disabled.
            val isUsageDataCollected = machineConfig.ideAnalytics?.enabled ?: false
            // The only difference between the two strings is the final period, which is shown when
            // the analytics notice follows as a second sentence.
            SecondaryText(
                if (isUsageDataCollected) i18n.tr("Tools and settings will be managed by the organization.")
                else i18n.tr("Tools and settings will be managed by the organization")
            )
            // Overrides only the color of the current text style, so the TaggedText below uses the
            // secondary-text palette color.
            if (isUsageDataCollected) CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(color = CrystalPalette.General.secondaryText.current)) {
                // After substitution the link target is the server URL followed by
                // /transparency/ide_details, labeled "details". Clicks go to the platform URI
                // handler.
                TaggedText(i18n.tr("Anonymous usage data and error reports are collected: [url]{{serverURL}}/transparency/ide_details|details[/url]",
                    "serverURL" to machineConfig.tbeServerUrl
                ), onLinkClick = uriHandler::openUri)
            }
        }
        Spacer(Modifier.height(2.5.unit))
        Row(verticalAlignment = Alignment.Bottom) {
            // The lock icon with certificate details appears only when the trust store holds at
            // least one certificate. Bottom alignment lines it up with the link.
            if (machineConfig.httpsTrustStore.any()) {
                HttpsTrustStoreContextHelp(machineConfig.httpsTrustStore)
                Spacer(Modifier.width(0.5.unit))
            }
            // The server URL is both the link text and the link target.
            Link(
                machineConfig.tbeServerUrl,
                url = machineConfig.tbeServerUrl,
                external = false,
            )
        }
        Spacer(Modifier.height(1.5.unit))
        IdeServicesConnection(proxySettingsViewModel, onTestConnectionAgain, onConfigureProxy)
    }
}

@Composable
fun HttpsTrustStoreContextHelp(certificates: List<X509Certificate>) {
    val i18n = LocalI18n.current
    // Expansion state is local to this composable and starts collapsed.
    var isExpanded by remember { mutableStateOf(false) }

    // Opening, dismissing and clicking the icon all write the same flag, so the tooltip and the
    // icon never disagree.
    ContextHelp(
        expanded = isExpanded,
        onOpenRequest = { isExpanded = true },
        onDismissRequest = { isExpanded = false },
        tooltip = {
            VerticalZebra(spacing = 1.unit) {
                // A separate content object supplies the certificate rows, which are laid out with
                // 1 unit of spacing.
                with(HttpsTrustStoreContextHelpContent(certificates, i18n)) { Content() }
            }
        },
        popupModifier = Modifier.width(TRAY_WIDGET_WIDTH * 0.9f)
    ) {
        Icon(
            GenericImageKeys.lock,
            i18n.tr("Certificate info"),
            size = 2.unit,
            modifier = Modifier
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(onClick = { isExpanded = !isExpanded })
        )
    }
}

@Composable
fun IdeServicesConnection(
    proxySettingsViewModel: SettingsViewModel.Proxy,
    onTestConnectionAgain: () -> Unit,
    onConfigureProxy: () -> Unit,
) {
    val i18n = LocalI18n.current
    // The proxy state can be null before any state exists. The when below treats null like
    // NotChecked.
    val state by proxySettingsViewModel.state.collectAsState()

    // Only Connecting and Failure draw anything. Valid, NotChecked and null leave this area empty.
    when (val status = state?.status) {
        is SettingsViewState.Proxy.ConnectionStatus.Connecting -> Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(0.5.unit),
            verticalAlignment = Alignment.Top
        ) {
            Loader {}
            SecondaryText(i18n.tr("Checking connection…"))
        }

        is SettingsViewState.Proxy.ConnectionStatus.Failure ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Everything in the failure row, the error icon and the FlowRow items alike, takes
                // the red status color.
                WithContentColor(CrystalPalette.Statuses.red) {
                    Icon(GenericImageKeys.error)
                    Spacer(Modifier.width(1.unit))
                    // FlowRow moves the failure pieces to a new line when they don't fit the row
                    // width, with 1.5 units between items.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(1.5.unit)
                    ) {
                        // The failure content gets the status along with both callbacks, so it can
                        // offer a retry and proxy configuration.
                        with(IdeServicesConnectionFailureContent(
                            status, i18n, onTestConnectionAgain, onConfigureProxy
                        )) { Content() }
                    }
                }
            }

        is SettingsViewState.Proxy.ConnectionStatus.Valid -> {}
        is SettingsViewState.Proxy.ConnectionStatus.NotChecked, null -> {}
    }
}
