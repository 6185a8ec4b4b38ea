package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.components.StandardBadges
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.ContextHelpImageSize
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
internal fun ToolTitleContextHelp(text: String, iconDescription: String) {
  val uriHandler = LocalUriHandler.current
  ContextHelp(
    iconDescription = iconDescription,
    icon = GenericImageKeys.Information,
    modifier = Modifier.requiredSize(2.unit),
    iconSize = ContextHelpImageSize,
  ) {
    // remember keeps one method reference across recompositions, so TaggedText is not handed a new
    // callback each time; it is rebuilt only when the handler changes.
    TaggedText(text = text, onOpenLink = remember(uriHandler) { uriHandler::openUri })
  }

}

/**
 * The most common pattern we use for tool title is a [FlowRow] with one [ToolBadgesRow] and one
 * [Text].
 *
 * This helper function improves the reusability of this pattern.
 */
@Composable
internal fun ToolTitleFlowRow(
  title: @Composable (Modifier) -> Unit,
  badges: @Composable (Modifier) -> Unit,
  modifier: Modifier = Modifier,
) {
  FlowRow(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(1.unit)) {
    // Both children align by baseline so title and badge text line up on a shared row; the title
    // keeps at least 19.dp height.
    title(Modifier.alignByBaseline().heightIn(min = 19.dp))
    badges(Modifier.alignByBaseline())
  }
}

@Composable
internal fun ToolBadgesRow(
  modifier: Modifier = Modifier,
  isNew: Boolean = false,
  isFree: Boolean = false,
  isLicensed: Boolean = false,
  isFallback: Boolean = false,
  isRenamed: Boolean = false,
  isUnmanaged: Boolean = false,
  toolIsInstalled: Boolean,
  fusContext: (FusFieldDescriptions.UIToolAction) -> Unit,
) {
  val i18n = LocalI18n.current
  val settings by LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()
  // The unmanaged badge shows only when enterprise settings explicitly allow unmanaged IDE
  // installation; null settings or a null value hide it.
  val shouldShowUnmanagedBadge =
    isUnmanaged && (settings?.allowUnmanagedIdeInstallation?.value ?: false)
  // This must cover every condition rendered below, or a badge can be dropped or an empty zebra
  // drawn.
  val shouldShowBadgeRow: Boolean =
    isNew || isFree || isLicensed || isRenamed || shouldShowUnmanagedBadge || isFallback

  // Only render the zebra if there is any badge we're going to show.
  if (shouldShowBadgeRow) {
    // Badges appear in the order listed here.
    HorizontalZebra(padding = 1.unit, modifier = modifier) {
      if (isNew) StandardBadges.New()
      if (isFree) StandardBadges.Free(fusContext = fusContext)
      if (isLicensed) StandardBadges.Licensed()
      if (isRenamed)
        StandardBadges.UnifiedProduct(tooltip = PyCharmRenaming.getBadgeTooltipText(i18n, toolIsInstalled))
      if (shouldShowUnmanagedBadge) StandardBadges.Unmanaged()
      if (isFallback) StandardBadges.Fallback()
    }
  }
}
