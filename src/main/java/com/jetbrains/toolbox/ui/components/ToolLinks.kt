/*
 * Renders a tool's web links as icon-labelled Compose links, stacked in a vertical zebra layout.
 * ToolLinks puts one ToolLink per ToolLinkViewState inside ToolLinksList and logs a usage counter
 * whenever one is clicked. Both ToolLink overloads pick an icon by link type, falling back to the
 * generic link icon for unknown types. HomepageLink and NewOtherVersionsLink each build a single
 * link; NewOtherVersionsLink navigates inside the app instead of opening a URL.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.internal.ThirdPartyImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.ToolLinkViewState
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.VerticalZebra

private val ICON_SIZE = getUnit(2)
private val LINK_PADDING = getUnit(1.5)

/**
 * Keys match the raw type strings exactly and case-sensitively, so "Homepage" or "github" gets
 * GenericImageKeys.link at the call sites.
 */
private val iconsByLinkType: Map<String, ImageKey> = mapOf(
  "homepage" to GenericImageKeys.home,
  "documentation" to GenericImageKeys.documentation,
  "blog" to GenericImageKeys.blog,
  "slack" to ThirdPartyImageKeys.slack,
  "twitter" to ThirdPartyImageKeys.x,
  "youtube" to ThirdPartyImageKeys.youTube,
  "feedback" to GenericImageKeys.feedback,
  "issuetracker" to GenericImageKeys.issueTracker,
  "whatsnew" to GenericImageKeys.whatsNew,
  "other" to GenericImageKeys.link
)

@Composable
fun ToolLinks(
  links: List<ToolLinkViewState>,
  customLinks: (@Composable () -> Unit)? = null
) {
  // Read during composition so the click lambdas capture the manager; CompositionLocal values
  // cannot be read inside a plain onClick.
  val statisticsManager = LocalStatisticsManager.current
  ToolLinksList {
    // Emits one ToolLink per entry in list order; an empty list leaves only the custom links.
    links.map { link ->
      ToolLink(link, onClick = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
          // Tags the event as a mouse-driven open of this tool's link type.
          action = FusEnums.UIAction.OPEN
          generator = FusEnums.UIGenerator.MOUSE
          tool = link.toolId
          linkType = link.type
        }
      })
    }
    // Custom links follow the standard ones in the same layout; null adds nothing.
    customLinks?.invoke()
  }
}

@Composable
fun HomepageLink(toolId: ApplicationType, productName: String, url: String, onClick: () -> Unit = {}) {
  val i18n = LocalI18n.current
  // The "homepage" type selects the home icon, and the product name is substituted into the
  // translated label.
  ToolLink(
    ToolLinkViewState(
      toolId = toolId,
      type = "homepage",
      text = i18n.tr("{{appName}} homepage", "appName" to productName),
      url = url
    ),
    onClick = onClick
  )
}

@Composable
fun NewOtherVersionsLink(toolId: ApplicationType, toolName: String, enabled: Boolean = true) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  val remDevId = LocalRemoteEnvironmentId.current
  // Has no URL; a click opens the versions screen for the current remote environment id.
  Link(
    i18n.tr("Install other versions"),
    leadingIcon = GenericImageKeys.download,
    leadingIconSize = ICON_SIZE,
    enabled = enabled,
    onClick = { navigator.navigate(Screen.NewToolVersions(remDevId, toolId, toolName)) }
  )
}

@Composable
fun ToolLink(
  link: ToolLinkViewState,
  external: Boolean = true,
  onClick: () -> Unit = {}
) {
  Link(
    text = link.text,
    leadingIcon = iconsByLinkType[link.type] ?: GenericImageKeys.link,
    url = link.url,
    leadingIconSize = ICON_SIZE,
    external = external,
    onClick = onClick
  )
}

@Composable
fun ToolLink(
  productLink: ProductOverviewAdditionalLink,
  external: Boolean = true,
  onClick: () -> Unit = {}
) {
  val i18n = LocalI18n.current
  // The URL also passes through tr, so a translation can supply a localized address.
  Link(
    text = i18n.tr(productLink.name),
    leadingIcon = iconsByLinkType[productLink.type] ?: GenericImageKeys.link,
    url = i18n.tr(productLink.link),
    leadingIconSize = ICON_SIZE,
    external = external,
    onClick = onClick
  )
}

@Composable
fun ToolLinksList(
  modifier: Modifier = Modifier,
  links: @Composable () -> Unit
) {
  // The caller's modifier is forwarded, with LINK_PADDING (1.5 units) between rows.
  VerticalZebra(
    spacing = LINK_PADDING,
    content = { links() },
    modifier = modifier
  )
}
