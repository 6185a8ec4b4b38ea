package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
private fun AvailableToolDescription(
    availableTool: AvailableToolViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    modifier: Modifier = Modifier,
    onInstallRequest: () -> Unit,
    onInstallUnmanagedRequest: () -> Unit,
) {

    val i18n = LocalI18n.current
    val statistics = LocalStatisticsManager.current
    // The settings are collected as state, so the auto-update hint appears or disappears when the
    // enterprise settings change while the menu is composed.
    val settingsState =
        LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()

    val licenseInfo = availableTool.licenseInfo
    val freeForNonCommercialUse = licenseInfo?.type == LicenseType.NON_COMMERCIAL

    HorizontalZebra(
        space = 1.25.unit,
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        HorizontalZebra(space = 0.5.unit, verticalAlignment = Alignment.CenterVertically) {
            availableToolDescriptionContent(
                i18n,
                availableTool,
                contextMenuExpandedState,
                onInstallUnmanagedRequest,
                statistics,
                onInstallRequest,
                settingsState
            )
        }

        // The label shows only for a NON_COMMERCIAL license type. A null licenseInfo counts as not
        // free.
        if (freeForNonCommercialUse) Text(
            text = i18n.tr("Free non-commercial use"),
            modifier = Modifier.testTag("Non-commercial: free")
        )
    }
}

@Composable
private fun RowScope.availableToolDescriptionContent(
    i18n: I18n,
    availableTool: AvailableToolViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onInstallUnmanagedRequest: () -> Unit,
    statistics: StatisticsManager,
    onInstallRequest: () -> Unit,
    settingsState: State<UpdateMode?>,
) {
    // An up-to-date tool shows only this label, with no version text and no menu.
    if (availableTool.isUpToDate) {
        Text(i18n.tr("Up to date"))
        return
    }

    // With no known latest version the row stays empty, and no install actions are offered.
    val latestBuild = availableTool.latestVersion ?: return

    Text(i18n.tr("Latest update:"))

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
        ContextMenu(contextMenuExpandedState) {
            // Tools without a plugin id take the unmanaged path. Their upgrade calls
            // onInstallUnmanagedRequest instead of onInstallRequest.
            if (availableTool.toolId.toolPluginId != null) {
                // Individual builds are listed only if at least one channel offers more than one
                // version. Otherwise the menu shows a single "Install Upgrade" item.
                if (availableTool.channels.any { it.availableVersions.size > 1 }) {
                    availableTool.channels.forEach { channel ->
                        val tools = channel.availableVersions.sortedByDescending { it.getOrNull(0)?.toString() }

                        // A channel with a single version gets one install item, labelled by
                        // whether the channel is a preview channel.
                        if (tools.size > 1) {
                            BasicText(channel.channelName, Modifier.padding(defaultMenuPadding))
                            tools.forEach { availableToolFromChannel ->
                                val build = availableToolFromChannel[0]
                                ContextMenuItem(
                                    title = { Text(build) },
                                    modifier = Modifier.testTag("Install: $build"),
                                    onClick = {
                                        statistics.toolUpdateInitiated(
                                            toolId = availableTool.toolId,
                                            channelId = channel.channelId,
                                            from = availableToolFromChannel.toString(),
                                            to = latestBuild
                                        )
                                        onInstallRequest()
                                    },
                                )
                            }
                        } else {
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
                            Text(i18n.tr("Enable Automatic Updates"))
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
                contextMenuSeparator()
            }
        }
    }
}

@Composable
private fun Tool(
    title: @Composable () -> Unit,
    accessibleContent: String,
    modifier: Modifier = Modifier,
    preActionModifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication = LocalIndication.current,
    icon: @Composable ((Dp) -> Unit)? = null,
    isDraggable: Boolean = false,
    onClick: (() -> Unit)? = null,
    description: @Composable (ColumnScope.() -> Unit)? = null,
    action: @Composable (RowScope.() -> Unit)? = null,
) {
    // The remember call is keyed on accessibleContent, so the semantics lambda is rebuilt only
    // when that text changes.
    val semanticsAction: SemanticsPropertyReceiver.() -> Unit = remember(accessibleContent) {
        { contentDescription = accessibleContent }
    }

    // Descendant semantics are merged, so accessibility services read the whole item as one node
    // described by accessibleContent.
    LargeItem(
        title = { title() },
        modifier = modifier.semantics(mergeDescendants = true, semanticsAction),
        onClick = onClick,
        contentPadding = contentPadding,
        interactionSource = interactionSource,
        indication = indication,
        icon = icon,
        // Drag handle with a tooltip, only for draggable items
        preActionAreaContent = if (isDraggable) {
            {
                TooltipArea(
                    tooltip = {
                        Text(
                            text = LocalI18n.current.tr("Hold and drag to move the item to reorder"),
                            modifier = Modifier.padding(0.5.unit)
                        )
                    },
                ) {
                    // preActionModifier is applied only to the handle's box. A caller can
                    // therefore attach drag handling to the handle rather than to the whole item.
                    Box(modifier = preActionModifier) {
                        // The icon has no description of its own. The tooltip explains it, and the
                        // item's merged description covers the node.
                        Icon(
                            key = AllIconsKeys.Vcs.DragHandle,
                            contentDescription = null
                        )
                    }
                }
            }
        } else {
            // Non-draggable items pass null, so LargeItem gets no pre-action content.
            null
        },
        action = action,
        description = description
    )
}
