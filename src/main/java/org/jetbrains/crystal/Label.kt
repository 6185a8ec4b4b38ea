package org.jetbrains.crystal

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString

/**
 * UI component that displays text.
 *
 * It is intended to show some non-interactive text in the UI and to reduce direct use of the basic [Text],
 * providing a single point of maintenance in case of brand new design, improving typography consistency, etc.
 *
 * The text uses the current content colour; when [enabled] is `false` it is drawn at half of that colour's alpha.
 */
@Composable
fun Label(
    text: String,
    modifier: Modifier             = Modifier,
    enabled:   Boolean             = true,
) = Label(
    text   = AnnotatedString(text),
    modifier = modifier,
    enabled = enabled
)

/**
 * UI component that displays text, possibly containing inline–content items.
 *
 * It is intended to show some non-interactive text in the UI and to reduce direct use of the basic [Text],
 * providing a single point of maintenance in case of brand new design, improving typography consistency, etc.
 *
 * The text uses the current content colour; when [enabled] is `false` it is drawn at half of that colour's alpha.
 */
@Composable
fun Label(
    text:          AnnotatedString,
    modifier:      Modifier = Modifier,
    enabled:       Boolean = true,
    inlineContent: Map<String, InlineTextContent> =  emptyMap(),
) =
    Text(
        text = text,
        modifier = modifier,
        // Disabled text keeps the content colour but halves its alpha.
        color = if (enabled)
            LocalContentColor.current
        else
            LocalContentColor.current
                .copy(alpha = LocalContentColor.current.alpha * 0.5f),
        inlineContent = inlineContent,
        style = MaterialTheme.typography.body1
    )
