/*
 * Defines a tag that writes its text into an annotated string, plus a factory that chooses the tag
 * type from a raw name. toAnnotatedString wraps whatever annotate appends in a "tagId" string
 * annotation holding the tag's id. A lookup of that annotation over the appended range therefore
 * yields the id.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

internal interface Tag {
    val id: String

    @Composable
    fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean)

    @Composable
    fun toAnnotatedString(isHovered: Boolean): AnnotatedString {
        val builder = AnnotatedString.Builder()
        builder.pushStringAnnotation("tagId", id)
        this.annotate(builder, isHovered)
        builder.pop()
        return builder.toAnnotatedString()
    }

    companion object {
        /**
         * Any name not listed here falls to a plain text tag. Only link tags receive onLinkClick,
         * and url and link differ only in the external flag.
         */
        fun fromRawName(rawName: String, id: String, content: String, onLinkClick: ((String) -> Unit)?): Tag =
            when (rawName) {
                TagName.Preformatted.rawName -> PreformattedTag(id, content)
                TagName.Bold.rawName -> BoldTag(id, content)
                TagName.Url.rawName -> LinkTag(id, content, external = true, onLinkClick = onLinkClick)
                TagName.Link.rawName -> LinkTag(id, content, external = false, onLinkClick = onLinkClick)
                TagName.Icon.rawName -> IconTag(id, content)
                else -> TextTag(id, content)
            }
    }
}
