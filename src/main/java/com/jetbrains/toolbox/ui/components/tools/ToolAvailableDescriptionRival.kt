// Rival version of AvailableToolDescriptionRow.kt's availableToolDescriptionContent, once a piece of Tool.kt; it stays out (see left-out.txt).
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setText
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalUseBackgroundEffects
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.StandardBadges
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.ToolIcon as ToolIconComponent
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.AvailableToolItemPadding
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayItemContentPadding
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.ContextHelpImageSize
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.HoverableIcon
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Fills the caller's row with an available tool's update status and, when a newer version is
 * known, a menu of install actions. There are three outcomes: the up-to-date label alone, nothing
 * at all when latestVersion is null, or a label, the version and a more button. Every install item
 * first records toolUpdateInitiated and then calls its request callback, so the event is always
 * sent before the install request. Because it extends RowScope, the texts and button are placed
 * side by side in the caller's row.
 */
@Composable
private fun RowScope.availableToolDescriptionContent(
    i18n: I18n,
    availableTool: AvailableToolViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onInstallUnmanagedRequest: () -> Unit,
    statistics: StatisticsManager,
    onInstallRequest: () -> Unit,
    onInstallBuildRequest: (build: String) -> Unit,
    settingsState: State<UpdateMode?>,
) {
    // An up-to-date tool shows only this label, with no version text and no menu.
    if (availableTool.isUpToDate) {
        // The label is translated through the i18n passed in.
        Text(i18n.tr("Up to date"))
        // The menu is never built on this path, so settingsState is not read for an up-to-date
        // tool.
        return
    }

    // With no known latest version the row stays empty, and no install actions are offered.
    val latestBuild = availableTool.latestVersion ?: return

    // The label and the version are separate Text siblings, so their spacing comes from the
    // caller's row arrangement.
    Text(i18n.tr("Latest update:"))

    // latestBuild is the non-null latestVersion checked above. The test tag lets UI tests find the
    // version text.
    Text(
        text = latestBuild,
        color = JBTheme.toolColors.bright,
        modifier = Modifier.testTag("AvailableToolLatestBuild")
    )

    // The button and the ContextMenu share contextMenuExpandedState, so the button opens the menu
    // and the menu closes itself through the same flag.
    MoreButton(
        modifier = Modifier
            .padding(horizontal = 0.25.unit, vertical = 0.375.unit),
        contextMenuExpandedState = contextMenuExpandedState
    ) {
        // The menu has three parts: install items from one of three cases, an unconditional
        // separator, and an optional auto-update hint. The case is chosen like this: no plugin id
        // gives a single unmanaged item; a plugin id with any channel holding more than one
        // version gives per-channel items; any other plugin tool gives one "Install Upgrade" item.
        ContextMenu(contextMenuExpandedState) {
            // Tools without a plugin id take the unmanaged path. Their upgrade calls
            // onInstallUnmanagedRequest instead of onInstallRequest.
            if (availableTool.toolId.toolPluginId != null) {
                // Individual builds are listed only if at least one channel offers more than one
                // version. Otherwise the menu shows a single "Install Upgrade" item.
                if (availableTool.channels.any { it.availableVersions.size > 1 }) {
                    // Every channel is visited in list order, including those with zero or one
                    // versions. For example, channel A with versions [x, y] and channel B with [z]
                    // give a heading for A with two build items under it, and one
                    // release-or-preview item for B.
                    availableTool.channels.forEach { channel ->
                        val tools = channel.availableVersions.sortedByDescending { it.getOrNull(0)?.toString() }

                        // A channel with a single version gets one install item, labelled by
                        // whether the channel is a preview channel.
                        if (tools.size > 1) {
                            // The channel name is plain text with defaultMenuPadding rather than a
                            // menu item, so it only labels the builds listed under it.
                            BasicText(channel.channelName, Modifier.padding(defaultMenuPadding))
                            // Builds appear in descending order of each entry's first element
                            // compared as strings, character by character. Entries with no first
                            // element compare as null and sort to the end.
                            tools.forEach { availableToolFromChannel ->
                                val build = availableToolFromChannel[0]
                                // Each entry must have at least one element, because the build is
                                // read with [0]. That build becomes the title, the test tag
                                // suffix, the statistics "to" value and the argument to
                                // onInstallBuildRequest. The "from" value is the whole entry's
                                // text.
                                ContextMenuItem(
                                    title = { Text(build) },
                                    modifier = Modifier.testTag("Install: $build"),
                                    onClick = {
                                        statistics.toolUpdateInitiated(
                                            toolId = availableTool.toolId,
                                            channelId = channel.channelId,
                                            from = availableToolFromChannel.toString(),
                                            to = build
                                        )
                                        onInstallBuildRequest(build)
                                    },
                                )
                            }
                        } else {
                            // Reached for a channel with zero or one versions. The label and the
                            // test tag both follow channelChannel.preview. The statistics event
                            // goes from the tool's buildNumber to the tool-wide latestBuild, and
                            // onInstallRequest receives no build or channel.
                            ContextMenuItem(
                                title = {
                                    Text(
                                        if (channel.channelChannel.preview) i18n.tr("Install Preview Version")
                                        else i18n.tr("Install Latest Release")
                                    )
                                },
                                onClick = {
                                    statistics.toolUpdateInitiated(
                                        toolId = availableTool.toolId,
                                        channelId = channel.channelId,
                                        from = availableTool.buildNumber,
                                        to = latestBuild
                                    )
                                    onInstallRequest()
                                },
                                modifier = if (channel.channelChannel.preview) Modifier.testTag("Install Preview Version")
                                else Modifier.testTag("Install Latest Release")
                            )
                        }
                    }
                } else {
                    // No channel is chosen here, so the statistics event gets an empty channel id.
                    // A missing build number is sent as an empty string.
                    ContextMenuItem(
                        title = { Text(i18n.tr("Install Upgrade")) },
                        onClick = {
                            statistics.toolUpdateInitiated(
                                toolId = availableTool.toolId,
                                channelId = "",
                                from = availableTool.buildNumber ?: "",
                                to = latestBuild
                            )
                            onInstallRequest()
                        },
                        modifier = Modifier.testTag("Install Upgrade")
                    )
                }
            } else {
                // Sends the same statistics event as the managed single item (empty channel id,
                // missing build as an empty string). It differs only in calling
                // onInstallUnmanagedRequest and in having no test tag.
                ContextMenuItem(
                    title = { Text(i18n.tr("Install Upgrade")) },
                    onClick = {
                        statistics.toolUpdateInitiated(
                            toolId = availableTool.toolId,
                            channelId = "",
                            from = availableTool.buildNumber ?: "",
                            to = latestBuild
                        )
                        onInstallUnmanagedRequest()
                    }
                )
            }

            // This separator is always drawn and splits the install items from the settings hint
            // below.
            contextMenuSeparator()
            // Read inside the menu content, so a change in settingsState updates the hint only
            // while the menu is built.
            val settings = settingsState.value
            // The hint appears only for channel-capable tools while the enterprise update mode is
            // DEFAULT. Any other mode, or no settings yet, hides it.
            if (availableTool.isChannelSupported &&
                settings != null &&
                settings == UpdateMode.DEFAULT
            ) {
                // This item is informational, with interactive = false and a no-op click. It
                // points the user to Settings rather than changing the mode.
                ContextMenuItem(
                    icon = {
                        Icon(
                            org.jetbrains.jewel.ui.icons.AllIconsKeys.Actions.Lightning,
                            null,
                            modifier = Modifier.size(16.dp)
                        )
                    },
                    title = {
                        Column {
                            // The heading and the "Manage in Settings" line below it are stacked
                            // in a Column inside the item's title slot.
                            Text(i18n.tr("Enable Automatic Updates"))
                            // Drawn smaller, at 11 sp, and in the dimmed text colour, so it reads
                            // as a note under the heading.
                            Text(
                                i18n.tr("Manage in Settings"),
                                color = JBTheme.uiColors.dimmedText,
                                fontSize = 11.sp
                            )
                        }
                    },
                    onClick = { },
                    interactive = false,
                    modifier = Modifier.testTag("ContextMenuItem: Auto update")
                )
                // Drawn only together with the hint, so the hint sits between two separators;
                // without it the menu ends on the single separator above.
                contextMenuSeparator()
            }
        }
    }
}
