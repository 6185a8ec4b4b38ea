/*
 * Plain-text tag that appends its content with no styling, so the text carries only the tagId
 * annotation added by Tag.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

internal class TextTag(override val id: String, val content: String) : Tag {
    private val name: TagName = TagName.Text

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
        builder.append(content)
    }
}
