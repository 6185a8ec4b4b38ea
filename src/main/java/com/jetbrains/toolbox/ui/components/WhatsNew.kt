/*
 * Renders a feed item's full HTML text in a top-aligned column, then adds a row with a clickable
 * link only when the item has one.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feed.WhatsNew
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit

@Composable
public fun WhatsNew(whatsNew: WhatsNew, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A null fullHtml is passed as an empty string, so the HTML view is always composed.
        SimpleHtmlView(whatsNew.fullHtml ?: "")
        // Copying the link into a local lets the null check below smart-cast it for use inside the
        // Row.
        val link = whatsNew.link
        if(null != link) {
            Row(modifier = Modifier.padding(vertical = 1.unit), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Link(text = link.text, url = link.url)
            }
        }
    }
}
