/*
 * Shows the end user agreement screen: the agreement text fills the space above a footer that
 * holds a statistics checkbox, an Accept button and an Exit button. The checkbox is drawn from the
 * view model's collected state and writes changes back through the view model, so it shows only
 * what the view model stores. Accept records acceptance in the view model and then runs the
 * caller's post-acceptance action. Exit hides the window and asks the exit trigger from the
 * composition to end the application.
 */
package com.jetbrains.toolbox.ui.views

import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.SimpleHtmlView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.ui.LocalExitTrigger
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ViewBody
import com.jetbrains.toolbox.ui.components.layout.ViewFooter
import com.jetbrains.toolbox.ui.components.layout.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.components.layout.DefaultViewFooterPaddings
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.geometry.unit

@Composable
fun EndUserAgreement(viewModel: EndUserAgreementViewModel, postAcceptanceAction: () -> Unit) {

    val window = LocalWindowDescriptor.current
    val i18n = LocalI18n.current
    val exitApplication = LocalExitTrigger.current

    // Collecting the state flow recomposes this screen whenever the view model publishes new
    // state, which is how the checkbox picks up its value.
    val viewState by viewModel.state.collectAsState()

    // The body gets weight 1, so it takes all the height the footer leaves free and the footer
    // sits at the bottom.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Body keeps the default side and bottom paddings but uses a smaller top padding
        ViewBody(
            PaddingValues(
                DefaultViewContentPaddings.calculateStartPadding(LayoutDirection.Ltr),
                1.unit,
                DefaultViewContentPaddings.calculateEndPadding(LayoutDirection.Ltr),
                DefaultViewContentPaddings.calculateBottomPadding(),
            ),
            modifier = Modifier.weight(1f),
        ) {
            // The direction is read inside the body, so the island's side paddings mirror for
            // right-to-left layouts, while the body's own paddings are resolved as left-to-right.
            val layoutDirection = LocalLayoutDirection.current
            Island(padding = PaddingValues()) {
                EndUserAgreementIslandContent(layoutDirection, viewModel)
            }
        }
        ViewFooter(Modifier.padding(DefaultViewFooterPaddings)) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Clicking does not flip the box by itself: the new value goes to the view model,
                // and the box changes only when the collected state carries it back.
                Checkbox(
                    i18n.tr("Help JetBrains to improve {{appName}} by sending anonymous usage statistics", "appName" to "Toolbox App"),
                    checked = viewState.statisticsReportingAllowed,
                    modifier = Modifier.fillMaxWidth(),
                    onCheckedChange = {
                        viewModel.setStatisticsReportingAllowed(it)
                    },
                )
                Spacer(Modifier.height(2.unit))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The click handler records acceptance in the view model first and only then
                    // runs the caller's action.
                    Button(
                        text = i18n.tr("Accept"),
                        primary = true,
                        onClick = {
                            viewModel.acceptEua()
                            postAcceptanceAction()
                        },
                    )
                    Spacer(Modifier.size(1.unit))
                    // The window is hidden before the exit is triggered, and the given text is
                    // passed along as the reason for exiting.
                    Button(
                        text = i18n.tr("Exit"),
                        onClick = {
                            window.isVisible = false
                            exitApplication.triggerExit("Exit button in EUA clicked")
                        }
                    )
                }
            }
        }
    }
}

/** The agreement's text, scrolling inside the island; the paddings follow the layout direction. */
@Composable
private fun EndUserAgreementIslandContent(layoutDirection: LayoutDirection, viewModel: EndUserAgreementViewModel) {
    // The text gets 2 units of top and bottom padding, and its side paddings use the defaults
    // resolved for the passed direction.
    ScrollableColumn(
        padding = PaddingValues(
            start = DefaultViewContentPaddings.calculateStartPadding(layoutDirection),
            top = 2.unit,
            end = DefaultViewContentPaddings.calculateEndPadding(layoutDirection),
            bottom = 2.unit,
        )
    ) {
        // The agreement text is read straight from the view model, not from the collected state,
        // so state updates do not change what this renders.
        SimpleHtmlView(viewModel.euaText)
    }
}
