/*
 * A tag that appends an inline-content placeholder keyed by content to an annotated string; the
 * hover state has no effect.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

internal class IconTag(
    override val id: String,
    val content: String,
) : Tag {
    val name = TagName.Icon

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
        builder.appendInlineContent(content)
    }
}
