package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.UnknownBackgroundColors
import com.jetbrains.toolbox.ui.LocalBackgroundColors
import com.jetbrains.toolbox.ui.components.fromPluginColors
import com.jetbrains.toolbox.ui.views.NarrowMainHeader
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.geometry.unit

/**
 * Paints the window's background spots in a provider's [backgroundColors] while this view is shown;
 * leaving it restores the colours that were there before.
 */
@Composable
private fun ProviderBackground(backgroundColors: BackgroundColors) {
    val colors = LocalBackgroundColors.current
    DisposableEffect(backgroundColors) {
        val previous = colors.value
        colors.value = backgroundColors.fromPluginColors()
        onDispose { colors.value = previous }
    }
}

/** A remote-development screen: a view with its header, in the provider's background colours. */
@Composable
fun GatewayView(
    title: ViewTitle,
    backgroundColors: BackgroundColors = UnknownBackgroundColors,
    contentPadding: PaddingValues = DefaultViewContentPaddings,
    content: @Composable ColumnScope.() -> Unit,
) {
    ProviderBackground(backgroundColors)
    View(title = title, contentPadding = contentPadding, content = content)
}

/** A remote-development screen without a header (a tool's own widget draws its header itself). */
@Composable
fun GatewayViewHeadless(
    backgroundColors: BackgroundColors = UnknownBackgroundColors,
    content: @Composable ColumnScope.() -> Unit,
) {
    ProviderBackground(backgroundColors)
    Column(Modifier.fillMaxSize()) {
        ViewTopSpacer()
        Column(Modifier.padding(DefaultViewContentPaddings)) { content() }
    }
}

/**
 * A top-level remote-development screen: in the tray widget (not [isWide]) the app's main header
 * (self-update, accounts and the provider selector) stands above the view's own header.
 */
@Composable
fun GatewayViewWithMainHeader(
    isWide: Boolean,
    title: ViewTitle,
    selfUpdatesViewModel: SelfUpdateViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
    backgroundColors: BackgroundColors = UnknownBackgroundColors,
    content: @Composable ColumnScope.() -> Unit,
) {
    ProviderBackground(backgroundColors)
    Column(Modifier.fillMaxSize()) {
        if (!isWide) {
            ViewTopSpacer()
            NarrowMainHeader(selfUpdatesViewModel, providerSelectorViewModel)
            Spacer(Modifier.height(1.unit))
        }
        ViewHeader(title)
        Column(Modifier.weight(1f).padding(DefaultViewContentPaddings)) { content() }
    }
}
