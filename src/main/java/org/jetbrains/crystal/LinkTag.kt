/*
 * Builds a clickable link span into an annotated string that is being assembled. annotate reads
 * the link colours from LocalLinkStyle and attaches a Url link annotation whose listener passes
 * the url to onLinkClick. It then appends the visible text, and for external links an inline icon
 * after it.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.withLink
import org.jetbrains.crystal.theme.LocalLinkStyle

internal class LinkTag(
    override val id: String,
    val content: String,
    private val external: Boolean,
    private val onLinkClick: ((String) -> Unit)?
) : Tag {
    val name: TagName = TagName.Url

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {

        // Content is "url" or "url|text"; without a text part the url itself is shown.
        val (url, text) = content.split('|').let { it[0] to if (it.size > 1) it[1] else it[0] }
        val linkStyle = LocalLinkStyle.current
        val style = SpanStyle(color = linkStyle.color.current, textDecoration = linkStyle.textDecoration)
        val hoveredStyle = SpanStyle(color = linkStyle.hoverColor.current, textDecoration = style.textDecoration)

        // The focused, hovered and pressed states all use the hover style.
        val styles = TextLinkStyles(style, hoveredStyle, hoveredStyle, hoveredStyle)
        // Keyed on this tag and the url, so the listener is rebuilt only when either changes; a
        // null onLinkClick makes clicks do nothing.
        val listener = remember(this, url) {
            LinkInteractionListener {
                onLinkClick?.invoke(url)
            }
        }
        builder.withLink(
            LinkAnnotation.Url(
                url, styles, listener
            )
        )
        {
            append(text)
            if (external){
                // A no-break space keeps the icon on the same line as the last word.
                append('\u00A0')
                // The inline-content key changes with isHovered, so the caller's inlineContent map
                // can provide a hover variant of the icon.
                appendInlineContent(if (isHovered) "external-link-hovered" else "external-link")
            }
        }
    }

    companion object
}
