/*
 * Shows a loading screen while a provider's page is being prepared, in two variants. One sits
 * inside the main header with self-update and provider-selector models, and the other sits in a
 * plain view. Both pass the provider name through to one shared body. That body shows a spinner
 * with localized loading text and a "Report issue" link whose target is built from the provider
 * name.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.GatewayView
import com.jetbrains.toolbox.ui.components.layout.GatewayViewWithMainHeader
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.defaultTabHeight
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Provider-level variant: isWide and both view models go only to the header layout, and the body
 * is identical to the environment variant.
 */
@Composable
fun GatewayProviderLoadingPage(isWide: Boolean, providerName: String, selfUpdates: SelfUpdateViewModel, providerSelectorViewModel: ProviderSelectorViewModel, backgroundColors: BackgroundColors) {
    GatewayViewWithMainHeader(
        isWide = isWide,
        title = ViewTitle(title = providerName.notr()),
        selfUpdatesViewModel = selfUpdates,
        providerSelectorViewModel = providerSelectorViewModel,
        backgroundColors = backgroundColors,
        content = {
            CommonLoadingPageContent(providerName)
        }
    )
}

/**
 * Environment-level variant: no header view models or width flag, only a title and background
 * colours around the shared body.
 */
@Composable
fun GatewayEnvironmentLoadingPage(providerName: String, backgroundColors: BackgroundColors) {
    GatewayView(
        title = ViewTitle(title = providerName.notr()),
        backgroundColors = backgroundColors,
        content = {
            CommonLoadingPageContent(providerName)
            }
    )
}

@Composable
private fun CommonLoadingPageContent(providerName: String) {
    // Both values come from composition locals, so this must run inside a composition that
    // provides them.
    val i18n = LocalI18n.current
    val linkHandler = LocalUriHandler.current

    Column(
        modifier = Modifier.fillMaxSize()
            .padding(bottom = defaultTabHeight)
            .width(200.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Loader {
            // providerName fills the {{plugin}} placeholder after translation.
            SecondaryText(i18n.tr("Loading {{plugin}} page…", "plugin" to providerName))
        }

        Spacer(Modifier.height(24.dp))

        WithContentColor(CrystalPalette.General.secondaryText.current) {
            // The report URL is built per provider and inserted into the [url]target|label[/url]
            // markup. The click handler is remembered with linkHandler as its key, so the lambda
            // stays the same across recompositions until the handler changes.
            TaggedText(
                i18n.tr("[url]{{youTrackUrl}}|Report issue[/url]", "youTrackUrl" to generateReportIssueUrl(providerName = providerName)),
                onLinkClick = remember(linkHandler) { linkHandler::openUri }
            )
        }
    }
}
