/*
 * Composable badges for tools: a pink "New" badge, a gray "Unmanaged" info badge, a "Unified"
 * badge with a tooltip that opens on demand, and three license badges built on the private
 * LicenseBadge helper. LicenseBadge keeps its own hover flag, blends a hover color over the
 * background while the pointer is inside, opens a URL on a primary mouse click and, when given an
 * event, logs that click to statistics. Each badge puts the caller's modifier after its own test
 * tag and handlers by using then.
 */
package com.jetbrains.toolbox.ui.components

import org.jetbrains.crystal.TaggedText
import androidx.compose.material.Text
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.BadgeColors.Background
import com.jetbrains.toolbox.ui.components.BadgeColors.Content
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.theme.CrystalPalette.General
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Standard badges.
 */
object StandardBadges {
  @Composable
  fun New(modifier: Modifier = Modifier) {
    // The label goes through the current i18n translator, so it follows the active locale.
    Badge(
      Content.white.current,
      Background.pink.current,
      modifier = Modifier.testTag("New").then(modifier),
      content = { Text(LocalI18n.current.tr("New")) },
    )
  }

  /**
   * When fusEvent is null, a click only opens the URL and nothing is logged, so fusContext is
   * never called. Text and hoverText are localized at composition time with the current i18n.
   */
  @Composable
  private fun LicenseBadge(
    text: LocalizableString,
    hoverText: LocalizableString,
    url: String,
    contentThemeColor: ThemeColor,
    bgThemeColor: ThemeColor,
    testTag: String,
    fusEvent: VarargEventId<UIToolAction>?,
    fusContext: UIToolAction.() -> Unit,
    modifier: Modifier,
  ) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    val statisticsManager = LocalStatisticsManager.current
    // Each badge instance remembers its own hover flag. Only the enter and exit callbacks passed
    // to hoverable below change it.
    var isHovered by remember { mutableStateOf(false) }

    // The hovered color is General.hover composited over the badge's own background. This lets the
    // same hover overlay work on any badge color.
    val bgColor =
      if (!isHovered)
        bgThemeColor.current
      else
        General.hover.current.compositeOver(bgThemeColor.current)
    val textColor = contentThemeColor.current
    val hoverTooltip = hoverText.localize(i18n)

    InfoBadge(
      contentColor = textColor,
      backgroundColor = bgColor,
      tooltipText = hoverTooltip,
      modifier = Modifier
        .hoverable({ isHovered = true }, { isHovered = false })
        .testTag(testTag)
        .onClick(matcher = PointerMatcher.mouse(PointerButton.Primary), onClick = {
          uriHandler.openUri(url)
          val logger = statisticsManager.logger
          if (fusEvent != null) {
            // Inside this builder the receiver is the UIToolAction being logged, so the
            // assignments below set its fields.
            logger.logVararg(fusEvent) {
              this.action = FusEnums.UIAction.OPEN
              this.generator = FusEnums.UIGenerator.MOUSE
              // The caller's context runs after the defaults are set. It can add fields, and it
              // can also overwrite action or generator.
              fusContext()
            }
          }
        }).then(modifier),
      content = { Text(text.localize(i18n)) },
    )
  }

  /**
   * Of the three license badges, this is the only one that passes an event, so only its clicks are
   * logged. The default empty fusContext logs just the OPEN action and MOUSE generator.
   */
  @Composable
  fun Free(fusContext: UIToolAction.() -> Unit = {}, modifier: Modifier = Modifier) {
    LicenseBadge(
      text = trl("Free non-commercial use"),
      hoverText = trl("This IDE is free to use for non-commercial purposes"),
      url = "https://short.example/license-non-commercial",
      contentThemeColor = Content.green,
      bgThemeColor = Background.green,
      testTag = "Non-commercial: free",
      fusEvent = Fus.Counters.UI.freeNonCommercialUse,
      fusContext = fusContext,
      modifier = modifier,
    )
  }

  /**
   * This badge does not use LicenseBadge and has no click-to-URL behavior. Instead, any links
   * inside tooltipText's tagged text open through the URI handler when clicked.
   */
  @Composable
  fun UnifiedProduct(modifier: Modifier = Modifier, tooltipText: String) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current

    var isHovered by remember { mutableStateOf(false) }
    val backgroundColor =
      if (!isHovered)
        Background.green.current
      else General.hover.current.compositeOver(Background.green.current)

    // ContextHelp decides when the tooltip opens or closes, using the two callbacks that set this
    // flag. The flag starts closed on each new composition.
    var expanded by remember { mutableStateOf(false) }
    ContextHelp(
      expanded,
      { expanded = true },
      { expanded = false },
      tooltip = { TaggedText(tooltipText, onLinkClick = uriHandler::openUri) },
      anchor = {
        Badge(
          Content.green.current,
          backgroundColor,
          modifier = Modifier.hoverable({ isHovered = true }, { isHovered = false }).testTag("Unified").then(modifier),
        ) { Text(i18n.tr("Unified")) }
      },
    )
  }

  /**
   * Opens the account licenses page on click; with a null event and an empty context, nothing is
   * logged.
   */
  @Composable
  fun Licensed(modifier: Modifier = Modifier) {
    LicenseBadge(
      text = trl("Licensed"),
      hoverText = trl("This IDE has a valid commercial license"),
      url = "https://account.example/licenses",
      contentThemeColor = Content.green,
      bgThemeColor = Background.green,
      testTag = "Licensed",
      fusEvent = null,
      fusContext = {},
      modifier = modifier,
    )
  }

  /**
   * A static badge with fixed gray colors. It has no hover state and no click action, only a
   * translated tooltip.
   */
  @Composable
  fun Unmanaged(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    InfoBadge(
      contentColor = Content.gray.current,
      backgroundColor = Background.gray.current,
      tooltipText = i18n.tr("This IDE instance is not managed by IDE Services"),
      modifier = Modifier.testTag("Unmanaged").then(modifier),
      content = { Text(i18n.tr("Unmanaged")) },
    )
  }

  /**
   * Uses the same URL and green colors as Licensed and differs only in its texts and test tag.
   * Clicks are not logged.
   */
  @Composable
  fun Fallback(modifier: Modifier = Modifier) {
    LicenseBadge(
      text = trl("Fallback"),
      hoverText = trl("This tool is covered by a fallback license"),
      url = "https://account.example/licenses",
      contentThemeColor = Content.green,
      bgThemeColor = Background.green,
      testTag = "Fallback",
      fusEvent = null,
      fusContext = {},
      modifier = modifier,
    )
  }
}
