/*
 * Shows a help icon that opens a tooltip popup after the pointer rests on it, plus a text
 * composable that puts such icons inline after a label. The stateless ContextHelp takes the
 * expanded flag and open and dismiss callbacks from its caller, while the stateful overload keeps
 * its own flag and passes lambdas that set it. Hover on both the anchor and the popup goes through
 * handleMouseEnter and handleMouseLeave, which share an isHovered flag and a pending opening Job.
 * Entering schedules an open after 400 ms, and leaving cancels that open and schedules a dismiss
 * after the same delay, which is skipped if the pointer has come back.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalTooltipStyle
import org.jetbrains.crystal.theme.WithContentColor
import kotlin.time.Duration.Companion.milliseconds

/**
 * Default image size and container size, used by both ContextHelp overloads and by
 * TextWithContextHelp for its placeholders.
 */
val ContextHelpImageSize = getUnit(2)
val contextHelpSize = getUnit(3)

/**
 * Default upper bound on the popup width, applied through requiredWidthIn on the popup modifier.
 */
private val DefaultContextHelpTooltipMaxWidth = 308.dp

/**
 * Owns the expanded state itself. When icon is null, the anchor content is empty and only the
 * given modifier shapes the hover area.
 */
@Composable
fun ContextHelp(
    contentDescription: String,
    icon: ImageKey? = GenericImageKeys.contextHelp,
    modifier: Modifier = Modifier,
    popupModifier: Modifier = Modifier,
    imageSize: Dp = ContextHelpImageSize,
    size: Dp = contextHelpSize,
    tint: Color = CrystalPalette.General.secondaryText.current,
    helpContent: @Composable () -> Unit
) {
    val expanded = remember { mutableStateOf(false) }

    ContextHelp(
        expanded = expanded.value,
        onOpenRequest = remember { { expanded.value = true } },
        onDismissRequest = remember { { expanded.value = false } },
        tooltip = helpContent,
        modifier = modifier,
        popupModifier = popupModifier,
    ) {
        if (icon != null) Icon(
            key = icon,
            contentDescription = contentDescription,
            size = imageSize,
            tint = tint,
            containerSize = size,
        )
    }
}

/**
 * The caller owns expanded. onOpenRequest runs after the hover delay, and onDismissRequest runs
 * after the leave delay or when the popup is clicked outside or Back is pressed.
 */
@Composable
fun ContextHelp(
    expanded: Boolean,
    onOpenRequest: () -> Unit,
    onDismissRequest: () -> Unit,
    tooltip: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    popupModifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, getUnit(0.5)),
    maxWidth: Dp = DefaultContextHelpTooltipMaxWidth,
    textStyle: TextStyle = MaterialTheme.typography.body2,
    anchorIndication: Indication? = rememberDefaultIndication(),
    onClick: (() -> Unit)? = null,
    anchor: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The pending delayed open is kept so that a later leave or click can cancel it. The delayed
    // dismiss reads isHovered to see whether the pointer returned.
    val openingJob = remember { mutableStateOf<Job?>(null) }
    val isHovered = remember { mutableStateOf(false) }

    // Keyed on the scope and callback, so a new callback gets a new handler while the unkeyed
    // state objects above survive.
    val onEnter = remember(scope, onOpenRequest) {
        { handleMouseEnter(scope, isHovered, openingJob, onOpenRequest) }
    }
    val onLeave = remember(scope, onDismissRequest) {
        { handleMouseLeave(scope, isHovered, openingJob, onDismissRequest) }
    }

    val hoverModifier = modifier.hoverable(onEnter, onLeave)

    val anchorModifier = if (onClick == null) hoverModifier else {
        val source = remember { MutableInteractionSource() }
        hoverModifier
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(
                interactionSource = source,
                indication = anchorIndication,
                role = Role.Button,
                onClick = remember(onClick) {
                    {
                        // Cancels a scheduled hover open so the tooltip does not appear 400 ms
                        // after the click. A tooltip that is already open is not closed here.
                        openingJob.value?.cancel()
                        onClick()
                    }
                }
            )
    }

    Box(anchorModifier, contentAlignment = Alignment.TopStart) {
        val menuStyle = LocalTooltipStyle.current
        val tooltipShape = RoundedCornerShape(menuStyle.cornerRadius)
        val contentColor = menuStyle.contentColor

        // Tooltip content gets the style's content color, the dropdown elevation overlay and the
        // given text style.
        WithContentColor(contentColor, *arrayOf(
            LocalElevationOverlay provides DropdownElevationOverlay,
            LocalTextStyle provides textStyle,
        )) {
            // Without a style border color, the border uses the background color and blends into
            // the fill.
            val borderColor = menuStyle.borderColor?.current ?: menuStyle.backgroundColor.current
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = onDismissRequest,
                modifier = popupModifier
                    .hoverable(onEnter, onLeave)
                    .background(menuStyle.backgroundColor.current, tooltipShape)
                    .border(1.dp, borderColor, tooltipShape)
                    .padding(horizontal = getUnit(1))
                    .requiredWidthIn(max = maxWidth),
                offset = offset,
                properties = PopupProperties(focusable = false, dismissOnBackPress = true, dismissOnClickOutside = true),
            ) {
                tooltip()
            }
        }

        // The anchor is emitted after the menu inside the same Box, and the menu is placed
        // relative to that Box using offset.
        anchor()
    }
}

@Composable
fun TextWithContextHelp(
    text: String,
    helpIconDescription: String? = null,
    lockIconDescription: String? = null,
    modifier: Modifier = Modifier,
    helpContent: (@Composable () -> Unit)? = null,
    lockContent: (@Composable () -> Unit)? = null,
) {
    // The keys "help" and "lock" must match the ids passed to appendInlineContent below. The map
    // is rebuilt only when one of the four inputs changes.
    val inlineContent = remember(helpContent, lockContent, helpIconDescription, lockIconDescription) {
        // Placeholder sizes are in sp, so the Dp number is reused as sp: a 16 dp image size would
        // give a 16 sp square that follows the font scale.
        val size = ContextHelpImageSize.value.sp
        buildMap {
            if (helpContent != null) {
                this["help"] = InlineTextContent(Placeholder(size, size, PlaceholderVerticalAlign.TextCenter)) {
                    ContextHelp(
                        contentDescription = helpIconDescription ?: "", // todo: ? what to show
                        icon = GenericImageKeys.contextHelp,
                        size = contextHelpSize,
                        helpContent = helpContent,
                    )
                }
            }
            if (lockContent != null) {
                this["lock"] = InlineTextContent(Placeholder(size, size, PlaceholderVerticalAlign.TextCenter)) {
                    ContextHelp(
                        contentDescription = lockIconDescription ?: "", // todo: ? what to show
                        icon = GenericImageKeys.lock,
                        size = contextHelpSize,
                        helpContent = lockContent,
                    )
                }
            }
        }
    }

    // Two spaces separate the text from each icon, with help before lock. For example, "Name" with
    // both contents becomes "Name", two spaces, the help icon, two spaces, then the lock icon.
    val annotatedText = buildAnnotatedString {
        append(text)
        if (helpContent != null) {
            append("  ")
            appendInlineContent("help")
        }
        if (lockContent != null) {
            append("  ")
            appendInlineContent("lock")
        }
    }

    Text(annotatedText, modifier, inlineContent = inlineContent)
}

/**
 * Shared 400 ms delay. If the job is cancelled during the delay, the delay throws and block never
 * runs.
 */
private suspend fun delayAndRun(block: () -> Unit) {
    delay(400.milliseconds)
    block()
}

private fun handleMouseEnter(
    scope: CoroutineScope,
    isHovered: MutableState<Boolean>,
    openingJob: MutableState<Job?>,
    onOpenRequest: () -> Unit,
) {
    isHovered.value = true
    // Cancelling the previous pending open makes repeated enters restart the 400 ms timer instead
    // of stacking several opens.
    openingJob.value?.cancel()
    openingJob.value = scope.launch {
        delayAndRun {
            onOpenRequest()
        }
    }
}

private fun handleMouseLeave(
    scope: CoroutineScope,
    isHovered: MutableState<Boolean>,
    openingJob: MutableState<Job?>,
    onDismissRequest: () -> Unit,
) {
    isHovered.value = false
    openingJob.value?.cancel()
    // The dismiss job is not stored, so a later enter cannot cancel it. Leave at 0 ms and re-enter
    // at 100 ms: at 400 ms the check below sees isHovered true and skips, and the enter's open
    // fires at 500 ms.
    openingJob.value = null
    scope.launch {
        // dismiss only if the pointer has not come back in the meantime
        delayAndRun {
            if (!isHovered.value) {
                onDismissRequest()
            }
        }
    }
}
