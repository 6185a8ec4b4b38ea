package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * A [Tag] for bold text: the [content] in the surrounding style, at bold weight.
 */
internal class BoldTag(override val id: String, val content: String) : Tag {
    val name: TagName = TagName.Bold

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
        builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
        builder.append(content)
        builder.pop()
    }
}
