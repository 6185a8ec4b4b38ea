package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition

/**
 * A vertical accordion layout that switches between an expanded and a collapsed content block.
 *
 * This composable arranges two content areas — [expandedContent] and
 * an optional [collapsedContent] — in a [Column]. When [expanded] is `true`, the main
 * expanded content is shown; when `false`, the optional collapsed content (if provided)
 * is shown while the expanded content is hidden.
 *
 * Transitions between the two states are implemented with [FadeInOut], using
 * vertical expand/shrink transitions and optional start/end animation callbacks
 * for the expanded content.
 *
 * @param modifier A [Modifier] applied to the root [Column].
 * @param expanded If `true`, shows [expandedContent]; if `false`, shows [collapsedContent]
 *   (when provided).
 * @param onAnimationStart Optional callback passed to the [FadeInOut] of [expandedContent],
 *   invoked when its animation starts.
 * @param onAnimationEnd Optional callback passed to the [FadeInOut] of [expandedContent],
 *   invoked when its animation finishes.
 * @param collapsedContent Optional content to display when [expanded] is `false`. If `null`,
 *   no content is rendered while collapsed.
 * @param expandedContent The main content shown when [expanded] is `true`.
 *
 * @see FadeInOut
 * @see defaultVerticalExpandTransition
 * @see defaultVerticalShrinkTransition
 */
@Composable
public fun AccordionSwitch(
    modifier: Modifier = Modifier,
    expanded: Boolean = true,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    collapsedContent: (@Composable () -> Unit)? = null,
    expandedContent: @Composable () -> Unit,
) {
    // The Column stacks both blocks, so while one shrinks and the other expands during a switch,
    // both occupy space at once, with the collapsed block below the expanded one.
    Column(modifier = modifier) {
        FadeInOut(
            visible = expanded,
            enter = defaultVerticalExpandTransition,
            exit = defaultVerticalShrinkTransition,
            onAnimationStart = onAnimationStart,
            onAnimationEnd = onAnimationEnd,
            content = {
                expandedContent()
            }
        )
        // With no collapsed content, collapsing just shrinks the expanded block away and the
        // Column ends up empty.
        if (null != collapsedContent) {
            // Visibility is the inverse of the first block, so only one block is ever the target
            // state. No callbacks are passed here, so onAnimationStart and onAnimationEnd report
            // only the expanded block.
            FadeInOut(
                visible = !expanded,
                enter = defaultVerticalExpandTransition,
                exit = defaultVerticalShrinkTransition,
                content = {
                    collapsedContent()
                }
            )
        }
    }
}
