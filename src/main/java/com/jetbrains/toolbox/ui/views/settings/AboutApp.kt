package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.HomepageLink
import com.jetbrains.toolbox.ui.components.ToolLink
import com.jetbrains.toolbox.ui.components.ToolLinksList
import com.jetbrains.toolbox.ui.components.layout.IslandViewBodyLayout
import com.jetbrains.toolbox.ui.components.layout.IslandViewFooter
import com.jetbrains.toolbox.ui.components.layout.ViewSeparator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.settings.components.AppCard
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun AboutApp(updates: SelfUpdateViewState, model: SettingsViewModel.About) {
    val i18n = LocalI18n.current
    IslandViewBodyLayout(
        body = {
            ScrollableColumn(padding = PaddingValues(2.5.getUnit())) {
                // Keying remember on model keeps the bound reference stable, so AppCard is not
                // handed a fresh lambda on each recomposition; a different model yields a new
                // reference.
                remember(model) { model::onShowLogFilesClick  }.let {
                    AppCard(model.state, updates, onShowLogFilesClick = it)
                }
                ViewSeparator()
                ToolLinksList {
                    // Unlike the other links, the homepage URL itself goes through i18n.tr, so a
                    // translation can substitute a different address.
                    HomepageLink(
                        WellKnownApplications.Toolbox, "Toolbox App", i18n.tr("https://jb.gg/toolbox-app"),
                        remember(model) { { model.onLinkClick("homepage") } }
                    )
                    // This link and the keyboard-navigation link both report the tag
                    // "documentation", so the model cannot tell them apart from the tag alone.
                    ToolLink(
                        ProductOverviewAdditionalLink(
                            "documentation",
                            i18n.tr("FAQ"),
                            "https://links.example/toolbox-app-faq"
                        ),
                        onClick = remember(model) { { model.onLinkClick("documentation") } }
                    )
                    ToolLink(
                        ProductOverviewAdditionalLink(
                            "documentation",
                            i18n.tr("Keyboard navigation"),
                            "https://links.example/toolbox-app-shortcuts"
                        ),
                        onClick = remember(model) { { model.onLinkClick("documentation") } }
                    )
                    ToolLink(
                        ProductOverviewAdditionalLink(
                            "blog",
                            i18n.tr("Blog and social media"),
                            "https://links.example/toolbox-app-social"
                        ),
                        onClick = remember(model) { { model.onLinkClick("blog") } }
                    )
                    // The issue-tracker address comes from the shared REPORT_ISSUE_URL constant
                    // rather than a literal, so it stays in step wherever else that constant is
                    // used.
                    ToolLink(
                        ProductOverviewAdditionalLink(
                            "issuetracker",
                            i18n.tr("Report an issue"),
                            REPORT_ISSUE_URL
                        ),
                        onClick = remember(model) { { model.onLinkClick("issuetracker") } }
                    )
                }
            }
        },
        footer = {
            AboutAppFooter(model)
        },
    )
}

@Composable
private fun AboutAppFooter(model: SettingsViewModel.About) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // The footer is passed visible = true unconditionally, so it shows whenever this screen does.
    IslandViewFooter(visible = true) {
        WithContentColor(CrystalPalette.General.secondaryText) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The String argument is ignored, so every tagged link in the text triggers the
                // same action. The model is notified before navigation happens, and the lambda is
                // rebuilt if either the model or the navigator changes.
                val onLinkClicked = remember(model, navigator) {
                   { _: String -> model.onThirdPartyLinkClick(); navigator.navigate(Screen.ThirdParty) }
                }
                // The [link]…[/link] markers in the translated string mark the span that
                // TaggedText hands to onLinkClick, so translations need to keep them.
                TaggedText(i18n.tr("Powered by [link]open-source software[/link]"), onLinkClick = onLinkClicked)
                Spacer(modifier = Modifier.height(0.5.getUnit()))
                // The end year is read from Build.buildYear, so the notice follows the build
                // rather than a hard-coded value.
                Text("Copyright © 2016-${Build.buildYear} Example Software s.r.o.")
            }
        }
    }
}
