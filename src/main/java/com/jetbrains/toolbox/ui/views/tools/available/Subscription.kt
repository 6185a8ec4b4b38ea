/*
 * Renders a subscription overview screen with Compose. The view model's state flows one way: it is
 * collected in `Subscription`, optionally drawn over a background specific to the subscription,
 * and then shown as an island. The island has a titled header, a scrolling list of tool categories
 * and a footer button that opens a call-to-action link. Clicking a tool entry first logs a usage
 * counter. It then either navigates to an in-app screen or opens a URL, depending on the entry's
 * `OverviewAccess`. The only mutable state is each entry's remembered interaction source, which
 * drives its hover highlight.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.platform.ui.images.getImage
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalUseBackgroundEffects
import com.jetbrains.toolbox.ui.components.layout.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.tools.ToolAction
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.tools.available.components.AppBackground
import com.jetbrains.toolbox.ui.views.tools.available.components.DulBackground
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolCategoryViewState.ToolEntryViewState
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun Subscription(viewModel: SubscriptionOverviewViewModel) {
    // `collectAsState` turns the view model's state flow into Compose state. Each emission
    // therefore recomposes the whole screen with the new `SubscriptionOverviewViewState`.
    val subscription by viewModel.state.collectAsState()
    SubscriptionViewBackground(subscription) {
        SubscriptionView(it)
    }
}

@Composable
private fun SubscriptionViewBackground(
    subscription: SubscriptionOverviewViewState,
    modifier: Modifier = Modifier,
    content: @Composable (SubscriptionOverviewViewState) -> Unit
) {
    val useBackgroundEffects = LocalUseBackgroundEffects.current
    // With background effects off, the content is emitted directly, without the window-coloured
    // `Box` or any decorative background. Returning `content(...)` simply returns `Unit` early.
    if (!useBackgroundEffects) {
        return content(subscription)
    }

    Box(
        modifier.background(CrystalPalette.General.windowBackground.current).fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Only the `APP` and `DUL` subscription ids get a decorative background; every other id
        // gets just the window background colour. The background is emitted before `content`, so
        // the content draws on top of it.
        when (subscription.id) {
            SubscriptionId.registry.APP -> AppBackground()
            SubscriptionId.registry.DUL -> DulBackground()
            else -> {
            }
        }
        content(subscription)
    }
}

@Composable
internal fun SubscriptionView(subscription: SubscriptionOverviewViewState) {
    // The title's icon lambda receives a modifier from `ViewTitle`. That modifier is chained after
    // the fixed 3-unit size, so the caller's modifiers apply on top of the sizing.
    IslandView(
        ViewTitle(
            subscription.name.notr(),
            icon = { modifier ->
                Image(subscription.icon, modifier = Modifier.size(getUnit(3)).then(modifier))
            }
        ),
        footer = { SubscriptionViewFooter(subscription) }
    ) {
        SubscriptionViewContent(subscription)
    }
}

@Composable
private fun SubscriptionViewContent(subscription: SubscriptionOverviewViewState) {
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    ScrollableColumn(
        padding = PaddingValues(getUnit(1.5), getUnit(2.5), getUnit(2.5), getUnit(2.5)),
        contentModifier = Modifier.padding(PaddingValues(horizontal = getUnit(0.25), vertical = getUnit(1))),
    ) {
        VerticalZebra(getUnit(2)) {
            subscription.toolCategories.forEach { category ->
                ToolCategory(
                    headerContent = {
                        Text(
                            category.name.localize(i18n), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier
                                .alpha(0.5f)
                                .weight(1f)
                                .padding(vertical = getUnit(1))
                        )

                    }
                ) {
                    // The fixed-width entries (their own padding apart) wrap, two to a line in the narrow window; a plain row squeezed the third and later ones.
                    FlowRow {
                        // Inside this loop, `it` is the current `ToolEntryViewState`. The click
                        // lambda below captures it, so each entry logs and opens its own tool.
                        category.tools.forEach {
                            ToolEntry(
                                it,
                                {
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.availableSubscriptionsOpenToolLink) {
                                        action = FusEnums.UIAction.OPEN
                                        generator = FusEnums.UIGenerator.MOUSE
                                        tool = it.toolId
                                        // The qualifier `this.` is required here. An unqualified
                                        // `subscription` would resolve to the enclosing function
                                        // parameter, which is a read-only `val`, rather than to
                                        // the logging builder's property.
                                        this.subscription = subscription.id
                                    }

                                    // The counter is logged before navigating. The event is
                                    // therefore recorded whichever branch of
                                    // `showMigenToolDetails` runs.
                                    navigator.showMigenToolDetails(it.overviewAccess, uriHandler, i18n)
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SubscriptionViewFooter(subscription: SubscriptionOverviewViewState) {
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val i18n = LocalI18n.current

    Box(Modifier.height(getUnit(3.5)), contentAlignment = Alignment.CenterStart) {
        Button({
            // The footer click logs the same kind of open event as a tool click, but without a
            // tool id. It then opens the call-to-action URL, localized through the current `I18n`.
            statisticsManager.logger.logVararg(Fus.Counters.UI.availableSubscriptionsOpenLink) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
                this.subscription = subscription.id
            }
            uriHandler.openUri(subscription.callToAction.url.localize(i18n))
        }, primary = true) {
            HorizontalZebra(getUnit(0.25)) {
                // The call-to-action opens a web page, so the button shows the external-link icon.
                Icon(GenericImageKeys.externalLink, null, modifier = Modifier.size(getUnit(2)))
                Text(subscription.callToAction.text.localize(i18n))
            }
        }
    }
}

@Composable
internal fun HeaderContainer(content: @Composable RowScope.() -> Unit) {
    // The 1-unit horizontal padding matches the horizontal padding inside each `ToolEntry`. This
    // keeps category headers aligned with the entries' content.
    Row(
        Modifier.padding(horizontal = getUnit(1)),
        Arrangement.Start,
        Alignment.Top
    ) {
        content()
    }
}

@Composable
internal fun ToolCategory(
    headerContent: @Composable RowScope.() -> Unit,
    content: @Composable () -> Unit
) {
    // Inside one category, the header and its entries are 1 unit apart. Separate categories are
    // spaced 2 units apart by the outer zebra.
    VerticalZebra(getUnit(1)) {
        HeaderContainer(
            headerContent
        )
        content()
    }
}

@Composable
internal fun ToolEntry(entry: ToolEntryViewState, onClick: () -> Unit) {
    // `remember` keeps one interaction source per entry across recompositions. The same source is
    // passed to `clickable` and read for hover and focus, so the action icon reacts to the
    // clickable's own interactions.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Modifier order matters here. `clickable` comes before `padding`, so the click area and
    // indication cover the padding too. `width(158.dp)` comes after `padding`, so the content is
    // 158 dp wide and the whole entry is 2 units wider.
    Box(
        Modifier
            .cursor(PointerIcon.Hand)
            .clickable(
                interactionSource = interactionSource,
                indication = rememberDefaultIndication(getUnit(1)),
                onClick = onClick
            )
            .padding(horizontal = getUnit(1), vertical = getUnit(0.5))
            .width(158.dp)
            .heightIn(min = getUnit(4)),
        contentAlignment = Alignment.TopStart
    ) {
        HorizontalZebra(getUnit(1)) {
            Image(
                entry.icon,
                modifier = Modifier.padding(vertical = getUnit(0.5)).size(getUnit(3))
            )

            Box(Modifier.heightIn(min = getUnit(4)), contentAlignment = Alignment.CenterStart) {
                VerticalZebra(getUnit(0.25)) {
                    Text(entry.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    ToolDescription(entry)
                }

            }
        }
        // This second child of the outer `Box` overlays the text row at the top-right corner. Its
        // 4-unit height equals the entry's minimum height, so the action icon is centred against
        // the first row of content.
        Box(
            modifier = Modifier.height(getUnit(4)).align(Alignment.TopEnd),
            contentAlignment = Alignment.Center
        ) {
            // Keyboard focus counts as hover here, so tabbing to an entry highlights its action
            // icon just like the mouse does.
            ToolAction(entry = entry, isHovered = isHovered || isFocused)
        }
    }
}

@Composable
internal fun ToolDescription(entry: ToolEntryViewState, modifier: Modifier = Modifier) {
    // A `null` platform shows no platform line, and Windows shows the Windows line. Any other
    // `OS.Type` throws `IllegalStateException` through `error` while composing.
    when (entry.platform) {
        OS.Type.Windows -> WindowsToolDescription(modifier)
        null -> Unit
        else -> error("Platform '${entry.platform}' is not supported for display yet.")
    }
    // The "Installed" label expands into view when `isInstalled` becomes true and shrinks away
    // when it becomes false, rather than appearing abruptly.
    FastFadeInOut(
        entry.isInstalled,
        enter = fastVerticalExpandTransition,
        exit = fastVerticalShrinkTransition
    ) {
        InstalledToolDescription(modifier)
    }
}

@Composable
private fun ToolDescriptionContainer(content: @Composable () -> Unit) {
    // Descendants get the tertiary text colour and the `body2` text style. The platform and
    // installed labels therefore share one de-emphasised look without setting styles on each
    // `Text`.
    WithContentColor(
        CrystalPalette.General.tertiaryText.current,
        LocalTextStyle provides MaterialTheme.typography.body2,
        content = content
    )
}

@Composable
private fun WindowsToolDescription(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    ToolDescriptionContainer {
        // `FlowRow` lets the icon and the two labels wrap onto another line when the fixed-width
        // entry is too narrow. Items stay 0.25 units apart.
        FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(getUnit(0.25)), verticalArrangement = Arrangement.Center) {
            Image(GenericImageKeys.osWindows.getImage(), modifier = Modifier.size(getUnit(2)))
            Text(i18n.tr("Windows"))
            Text(i18n.tr("(x64)"))
        }
    }
}

@Composable
private fun InstalledToolDescription(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    ToolDescriptionContainer {
        Text(i18n.tr("Installed"), modifier)
    }
}

@Composable
private fun ToolAction(entry: ToolEntryViewState, isHovered: Boolean, modifier: Modifier = Modifier) {
    ToolAction(
        isHovered,
        modifier,
        imageKey = if (entry.overviewAccess is OverviewAccess.Online) {
            GenericImageKeys.externalLink
        } else {
            GenericImageKeys.arrowRight
        }
    )
}

// Opens a subscription tool's overview: in the app, or in the browser when it lives online.
private fun Navigator.showMigenToolDetails(access: OverviewAccess, uriHandler: UriHandler, i18n: I18n) = when (access) {
    is OverviewAccess.InApp -> navigate(Screen.NewAvailableTool(null, access.toolId, access.toolName))
    is OverviewAccess.Online -> uriHandler.openUri(access.url.localize(i18n))
}
