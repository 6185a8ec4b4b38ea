package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.feed.WhatsNewLink
import com.jetbrains.toolbox.ui.views.WhatsNewInCurrentApp

/** The what's-new screen filled with sample notes, to look at it without an update (internal). */
@Composable
fun TestWhatsNew() {
    WhatsNewInCurrentApp(
        "Toolbox App",
        WhatsNew(
            fullHtml = "<h2>Sample release</h2><ul><li>A new feature</li><li>A fixed bug</li></ul>",
            link = WhatsNewLink("https://www.example.com/whatsnew", "Full release notes"),
        ),
    )
}
