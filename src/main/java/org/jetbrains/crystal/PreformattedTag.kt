package org.jetbrains.crystal

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * A [Tag] used for preformatted text.
 *
 * It simply appends the [content] of the tag, styled with the current text style in the secondary text color.
 */
internal class PreformattedTag(override val id: String, content: String) : Tag {
    private val name: TagName = TagName.Preformatted
    val content = content

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
        // Only the color is overridden, so size, weight and font of the surrounding text style
        // carry over to the preformatted span.
        val finalStyle = LocalTextStyle.current.copy(color = CrystalPalette.General.secondaryText.current).toSpanStyle()

        // The push/pop pair limits the secondary color to this content; without pop, text appended
        // after this tag would inherit it.
        builder.pushStyle(finalStyle)
        builder.append(content)
        builder.pop()
    }
}
