/*
 * Holds two HTML screens: a licence to accept and a release's notes. LicenseAgreement stacks a top
 * spacer, a header titled with the tool's name, a body showing the licence HTML, and a footer
 * whose content LicenseAgreementContent draws from the same model. WhatsNewContent puts the
 * release HTML and its link one under the other.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.DefaultViewFooterPaddings
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewBody
import com.jetbrains.toolbox.ui.components.layout.ViewFooter
import com.jetbrains.toolbox.ui.components.layout.ViewHeader
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.ViewTopSpacer
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.Text
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

/** A tool's licence text, to accept before the tool is installed. */
@Composable
fun LicenseAgreement(model: LicenseAgreementViewModel) {
    val i18n = LocalI18n.current
    Column(Modifier.fillMaxSize()) {
        ViewTopSpacer()
        // The tool's name is passed under the key toolName, which fills the {{toolName}} slot in
        // the title text.
        ViewHeader(ViewTitle(trl("{{toolName}} License Agreement", "toolName" to model.toolName)))
        // Weight 1f gives the body all the height the header and footer leave, so the footer stays
        // at the bottom and a long licence scrolls inside the island.
        ViewBody(modifier = Modifier.weight(1f)) {
            Island(padding = PaddingValues()) {
                ScrollableColumn { SimpleHtmlView(model.htmlText) }
            }
        }
        ViewFooter(Modifier.padding(DefaultViewFooterPaddings)) {
            LicenseAgreementContent(i18n, model)
        }
    }
}

/** A release's notes: its HTML, then the link to the full notes. It does not scroll itself: the tool screens put it in their own ScrollableColumn (a scroll inside a scroll threw). */
@Composable
fun WhatsNewContent(whatsNew: WhatsNew) {
    Column(Modifier.padding(2.unit)) {
        whatsNew.fullHtml?.let { SimpleHtmlView(it) }
        // The link is written as an anchor tag built from its url and text, so SimpleHtmlView
        // draws it the same way as the notes. Each of the two parts is skipped when it is null.
        whatsNew.link?.let { SimpleHtmlView("<a href=\"${it.url}\">${it.text}</a>") }
    }
}
