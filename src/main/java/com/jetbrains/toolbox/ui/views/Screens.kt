/*
 * Full-screen composables for three cases: a centred loader with a message, an error screen, and
 * the third-party library list. The error screen stacks header, body and an optional footer in a
 * column. It shows the stack trace as selectable monospace text, and a Back button appears only
 * when allowNavigation is set. The library list builds one row per entry in the view model's
 * state. Each row's buttons call back into the view model with that entry.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.DefaultViewFooterPaddings
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewBody
import com.jetbrains.toolbox.ui.components.layout.ViewFooter
import com.jetbrains.toolbox.ui.components.layout.ViewHeader
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.ViewTopSpacer
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.Text
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

/** Shown while an action that must not be left runs; navigation stays blocked meanwhile. */
@Composable
fun ModalAction(message: String) {
    // Filling the whole area and centring on both axes puts the loader in the middle of the
    // screen.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Loader { Text(message) }
    }
}

/** An error nothing else handled, with its stack trace and, where allowed, the way back. */
@Composable
fun UnhandledError(allowNavigation: Boolean, stackTrace: String, onBack: () -> Unit) {
    // Needed only for the Back label; the title goes through trl.
    val i18n = LocalI18n.current
    Column(Modifier.fillMaxSize()) {
        ViewTopSpacer()
        ViewHeader(ViewTitle(trl("Something went wrong")))
        // Weight 1 gives the body all the height left after the header and footer. A long trace
        // then scrolls inside it instead of pushing the footer off screen.
        ViewBody(modifier = Modifier.weight(1f)) {
            Island(padding = PaddingValues()) {
                ScrollableColumn {
                    // SelectionContainer lets the trace be selected and copied. The copied style
                    // keeps the current size and colour and swaps only the font family.
                    SelectionContainer { Text(stackTrace, style = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace)) }
                }
            }
        }
        // Without navigation there is no footer, so the screen offers no way back.
        if (allowNavigation) {
            ViewFooter(Modifier.padding(DefaultViewFooterPaddings)) {
                Button(i18n.tr("Back"), primary = true, onClick = onBack)
            }
        }
    }
}

/** The libraries the app is built with, with their licences. */
@Composable
fun ThirdParty(viewModel: ThirdPartyLibrariesViewModel) {
    val i18n = LocalI18n.current
    View(title = ViewTitle(trl("Third-Party Software")), contentPadding = PaddingValues(0.unit)) {
        ScrollableColumn(verticalArrangement = Arrangement.spacedBy(1.unit)) {
            // Rows follow the list's order, one per library.
            viewModel.state.thirdPartyLibraries.forEach { library ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1 takes the width left over, so the buttons sit at the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(library.name)
                        // An empty version adds no second line.
                        if (library.version.isNotEmpty()) SecondaryText(library.version)
                    }
                    // The Home page button is left out entirely when url is empty.
                    if (library.url.isNotEmpty()) {
                        Button(i18n.tr("Home page"), isText = true) { viewModel.openRepository(library) }
                    }
                    // The licence button always shows, labelled with the licence name, but it is
                    // disabled when licenseUrl is empty.
                    Button(library.license, isText = true, enabled = library.licenseUrl.isNotEmpty()) { viewModel.openLicense(library) }
                }
            }
        }
    }
}
