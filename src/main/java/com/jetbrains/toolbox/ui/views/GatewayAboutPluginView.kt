/*
 * Renders a details screen for one plugin from the view model's state flow. The header shows the
 * plugin name, the scrolling body lists its description, organization, authors and source link,
 * and the footer picks an action button. Bundled plugins get an Enable button, and other plugins
 * get an Install button that fades into a progress loader while an action runs. Both buttons call
 * install() on the view model, and each footer collects the same state flow itself, so it
 * recomposes on its own.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.IslandView
import com.jetbrains.toolbox.ui.components.layout.NavigateBackLink
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.gateway.AboutPluginViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import androidx.compose.foundation.layout.Box

@Composable
fun GatewayAboutPluginView(viewModel: AboutPluginViewModel) {
  // collectAsState recomposes this view every time the view model emits a new state, so all
  // sections below read fresh values.
  val viewState by viewModel.state.collectAsState()
  val availablePluginViewState = viewState.availablePlugin
  val i18n = LocalI18n.current
  val uriHandler = LocalUriHandler.current

  // The back link in the header is only shown while the plugin is not yet installed.
  IslandView(
    title = ViewTitle(availablePluginViewState.name.notr()),
    // The close action is a back link in the header.
    topEndContent = { if (!viewState.alreadyInstalled) NavigateBackLink() },
    footer = {
      if (availablePluginViewState.bundled) {
        BundledPluginViewFooter(viewModel)
      }
      else {
        MarketplacePluginViewFooter(viewModel)
      }
    },
    content = {
      ScrollableColumn(
        modifier = Modifier.fillMaxSize(),
        padding = PaddingValues(2.5.unit)
      ) {
        VerticalZebra(1.unit) {
          Text(availablePluginViewState.description.description)

          val organization = availablePluginViewState.description.organization
          val headerTypography = MaterialTheme.typography.h4
          organization?.let {
            Text(i18n.tr("Organization"), style = headerTypography)
            val linkToWebsite = i18n.tr("Link to website")
            // With a URL, the name is followed by tagged link markup whose visible label is the
            // localized "Link to website" text; without one, only the plain name is shown.
            val organizationText = if (it.url != null) "${it.name} [url]${it.url}|$linkToWebsite[/url]" else it.name
            TaggedText(organizationText, onLinkClick = uriHandler::openUri)
          }

          // The Authors header and list are skipped when authors is null or empty.
          availablePluginViewState.description.authors?.takeIf { it.isNotEmpty() }?.let {
            Text(i18n.tr("Authors"), style = headerTypography)

            it.forEach { author ->
              val linkToProfile = i18n.tr("Link to profile")
              // A null or blank link makes the let yield null, so the elvis branch draws a plain
              // bullet without a link.
              author.link?.takeIf { !it.isBlank() }?.let {
                TaggedText("•  ${author.name} [url]${author.link}|$linkToProfile[/url]", onLinkClick = uriHandler::openUri)
              } ?: TaggedText("•  ${author.name}")
            }
          }

          // The markup carries only the URL, with no separate label, and the section is omitted
          // for a null or blank value.
          availablePluginViewState.description.sourceCodeUrl?.takeIf { !it.isBlank() }?.let {
            Text(i18n.tr("Source code"), style = headerTypography)
            TaggedText("[url]${it}[/url]", onLinkClick = uriHandler::openUri)
          }
        }
      }
    }
  )
}

@Composable
private fun MarketplacePluginViewFooter(viewModel: AboutPluginViewModel) {
  val i18n = LocalI18n.current
  val viewState by viewModel.state.collectAsState()
  val availablePluginViewState = viewState.availablePlugin

  Box {
    // Both fades share one Box and use opposite conditions on actionProgress, so the button and
    // the loader swap in place.
    FastFadeInOut(visible = availablePluginViewState.actionProgress == null) {
      Button(
        text = i18n.tr("Install {{pluginName}}", "pluginName" to availablePluginViewState.name),
        primary = true,
        onClick = { viewModel.install() }
      )
    }

    FastFadeInOut(availablePluginViewState.actionProgress != null) {
      availablePluginViewState.actionProgress?.let { actionProgress ->
        val progressValue by actionProgress.value.collectAsState()
        val progressState by actionProgress.state.collectAsState()

        Loader(
          modifier = Modifier.heightIn(min = 3.unit),
          progress = progressValue.takeIf { progressState.type == Progress.ProgressType.NORMAL }
        ) {
          Text(progressState.title.localize(i18n))
        }
      }
    }
  }
}

@Composable
private fun BundledPluginViewFooter(viewModel: AboutPluginViewModel) {
  val i18n = LocalI18n.current
  val viewState by viewModel.state.collectAsState()
  val availablePluginViewState = viewState.availablePlugin

  // Enabling a bundled plugin goes through the same install() call as the marketplace footer.
  Button(
    text = i18n.tr("Enable {{pluginName}}", "pluginName" to availablePluginViewState.name),
    primary = true,
    onClick = { viewModel.install() }
  )
}
