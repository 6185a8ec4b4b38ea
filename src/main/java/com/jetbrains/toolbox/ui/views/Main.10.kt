package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import kotlin.collections.mapOf
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.largeIconContainerSize
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.WithBadge

@Composable
internal fun MainMenuAnchorIcon(accessibleContent: String?) {
    Icon(GenericImageKeys.Settings, accessibleContent)
}

@Composable
private fun MainMenuAnchor(selfUpdates: SelfUpdateViewState, overriddenAuthNotification: Boolean, displayTooltip: Boolean) {
    val loc = LocalI18n.current

    // An auth warning takes precedence over any self-update state.
    val badge = when {
        overriddenAuthNotification -> Badge.Warning
        selfUpdates.updateRunning -> Badge.Progress
        selfUpdates.updateAvailable -> Badge.Notification
        else -> Badge.None
    }
    val badgeSize = when (badge) {
        Badge.Progress -> ProgressBadgeSize
        Badge.Warning, Badge.Notification -> DefaultBadgeSize
        else -> 0.unit
    }
    val contentDescription = when {
        // Without a tooltip, the icon also gets no content description.
        !displayTooltip -> null
        // This is checked before updateRunning, so a downloaded update shows this text even if a
        // run is still flagged.
        selfUpdates.updateDownloaded -> loc.tr("Toolbox App menu. Update downloaded.")
        selfUpdates.updateRunning && selfUpdates.downloadingProgress != null -> run {
            // The progress value is a fraction that is scaled and truncated, so 0.426 shows as
            // 42%. A null state value counts as 0. Collecting the state here makes the tooltip
            // recompose as the download advances.
            val progressInPercents = ((selfUpdates.downloadingProgress?.collectAsState()?.value ?: 0f) * 100).toInt()

            loc.tr("Downloading update for Toolbox App… ({{progressInPercents}}%)", "progressInPercents" to progressInPercents.toString())
        }
        selfUpdates.updateRunning -> loc.tr("Downloading update for Toolbox App…")
        selfUpdates.updateAvailable -> loc.tr("Toolbox App menu. Update is available.")
        else -> loc.tr("Toolbox App menu")
    }

    TooltipArea(contentDescription) {
        Box(Modifier.size(largeIconContainerSize), contentAlignment = Alignment.Center) {
            WithBadge(badge, badgeAlignment = BadgeAlignment.TopEnd, modifier = Modifier.testTag("updateBadge"), badgeSize = badgeSize) {
                MainMenuAnchorIcon(contentDescription)
            }
        }
    }
}

@Composable
private fun MenuItemTextWithIcon(text: String, modifier: Modifier = Modifier, icon: @Composable (Modifier) -> Unit) {
    // The "item-icon" tag in the text must match the insertions key, or the icon is not placed.
    TaggedText(
        formattedText = "$text  [icon]item-icon[/icon]",
        modifier = modifier,
        insertions = mapOf("item-icon" to icon)
    )
}
