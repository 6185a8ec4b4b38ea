/*
 * Turns a string with "[name]content[/name]" markup into styled Compose text that highlights the
 * part under the mouse. TaggedText splits the input into Tag objects, appends each one's annotated
 * form to a single string and renders it with inline icons. A move handler maps the pointer to a
 * character offset through the latest text layout and reads the "tagId" annotation there. The
 * result goes into hoveredTagId, so the next recomposition styles the matching tag as hovered.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.em
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun TaggedText(
    text: String,
    modifier: Modifier = Modifier,
    onLinkClick: ((String) -> Unit)? = null,
    inlineIcons: Map<String, @Composable (modifier: Modifier) -> Unit> = emptyMap(),
) {
    // extractNextTag reads index 0 and the do-while below always runs once, so an empty string has
    // to stop here.
    if (text.isEmpty()) {
        Text(text = "")
        return
    }

    val linkStyle = LocalLinkStyle.current

    // Holds the item of the "tagId" annotation under the pointer, or "" when there is none; it is
    // compared with each tag's id below.
    var hoveredTagId by remember { mutableStateOf("") }
    // Stays null until the first layout, and the pointer handler ignores events until then.
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }

    val currentOnLinkClick by rememberUpdatedState(newValue = onLinkClick)

    var rawStr = text
    var idx = 0
    val annotatedList = ArrayList<Tag>()
    // Example: "Go [link]here[/link] now" yields a TextTag "Go " (tag_0), a link tag "here"
    // (tag_1) and a TextTag " now" (tag_2).
    do {
        rawStr = extractNextTag(rawStr, getTagId(idx++), annotatedList, currentOnLinkClick)
    } while (rawStr.isNotEmpty())
    val formattedText = buildAnnotatedString {
        for (annotatedTag in annotatedList) {
            append(annotatedTag.toAnnotatedString(hoveredTagId == annotatedTag.id))
        }
    }
    val inlineIconModifier = Modifier.fillMaxSize()
    // Later pairs overwrite earlier ones, so the two external-link keys replace any caller icon
    // with the same key.
    val inlineContent = remember {
        mutableStateMapOf<String, InlineTextContent>(
            *inlineIcons.map { (key, icon) -> key to IconContent { icon(inlineIconModifier) } }
                .toTypedArray(),
            "external-link" to IconContent {
                ExternalLinkIcon(color = linkStyle.color.current, modifier = inlineIconModifier)
            },
            "external-link-hovered" to IconContent {
                ExternalLinkIcon(color = linkStyle.hoverColor.current, modifier = inlineIconModifier)
            }
        )
    }

    // Keyed on formattedText, so the handler is rebuilt whenever the built text changes, including
    // when hover styling changes.
    val onPointerEvent = remember(formattedText) {
        @OptIn(ExperimentalComposeUiApi::class)
        fun AwaitPointerEventScope.(pointerEvent: PointerEvent) {
            val layoutResult = textLayout ?: return
            hoveredTagId = formattedText.getAnnotationAtOffset(
                layoutResult,
                pointerEvent.changes.first().position,
                annotationTag = "tagId"
            )?.item.orEmpty()
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    Text(
        text = formattedText,
        modifier = Modifier.onPointerEvent(
            eventType = PointerEventType.Move,
            onEvent = onPointerEvent
        ).then(modifier),
        onTextLayout = { textLayout = it },
        inlineContent = inlineContent,
    )
}

@Composable
private fun ExternalLinkIcon(
    color: Color,
    modifier: Modifier = Modifier,
) {
    WithContentColor(color = color) {
        Icon(
            key = GenericImageKeys.externalLink,
            contentDescription = null,
            modifier = modifier,
        )
    }
}

private fun IconContent(icon: @Composable () -> Unit) = InlineTextContent(
    placeholder = Placeholder(
        width = 1.em,
        height = 1.em,
        placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
    ),
    children = { icon() }
)

/**
 * Ids depend only on parse order, so the same text gets the same ids on every recomposition and
 * the hovered id stays valid.
 */
private fun getTagId(iteration: Int) = "tag_$iteration"

// Parses one leading "[name]content[/name]" tag or one run of plain text up to the next '[',
// stores it and returns the rest of the string.
private fun extractNextTag(
    taggedString: String,
    nextTagId: String,
    tagStorage: MutableList<Tag>,
    onLinkClick: ((String) -> Unit)?,
): String =
    when (taggedString[0]) {
        '[' -> {
            // The name is everything between the first '[' and the next ']'.
            val rawTagName = taggedString.substringAfter("[")
                .substringBefore("]")

            // The content runs from the opening tag to the first matching closing tag; nested tags
            // of the same name are not paired.
            val tagContent = taggedString.substringAfter("[${rawTagName}]")
                .substringBefore("[/${rawTagName}]")

            tagStorage.add(Tag.fromRawName(rawTagName, nextTagId, tagContent, onLinkClick))

            // For "[b]hi[/b] x" this drops ("[b][/b]".length 7 + 2) = 9 characters and leaves "
            // x". The coercion keeps the index in range when the closing tag is missing.
            taggedString.substring(
                ("[${rawTagName}][/${rawTagName}]".length + tagContent.length)
                    .coerceAtMost(taggedString.length)
            )
        }
        else -> {
            // Plain text ends just before the next '['. With no '[', it takes the rest of the
            // string, and the returned remainder is empty.
            val textTag = TextTag(
                id = nextTagId,
                content = taggedString.substringBefore('['),
            )

            tagStorage.add(textTag)

            taggedString.substring(textTag.content.length)
        }
    }

private fun AnnotatedString.getAnnotationAtOffset(
    layoutResult: TextLayoutResult,
    pos: Offset,
    annotationTag: String,
): AnnotatedString.Range<String>? {
    // Gives the character offset closest to the pointer, and the zero-width range then returns the
    // annotations that cover that character.
    val offset = layoutResult.getOffsetForPosition(pos)

    return getStringAnnotations(start = offset, end = offset)
        .firstOrNull { it.tag == annotationTag }
}
