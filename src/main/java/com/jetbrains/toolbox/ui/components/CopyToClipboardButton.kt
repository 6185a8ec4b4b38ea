/*
 * Wraps content in a hover tooltip that reads "Copy to clipboard" and switches to "Copied!" when a
 * pointer is pressed on it, and offers an icon button that copies text to the system clipboard and
 * briefly shows a checkmark. CopyToClipboardButton goes through CopyToClipboard, which gives its
 * content a scope whose copy writes to the clipboard and wraps it in CopyTooltip. The tooltip's
 * visibility, text, enabled flag and layout positions live in remembered MutableState values
 * shared by the pointer handlers and the popup. Delayed showing and enabling run as jobs kept in
 * MutableState<Job?>, so each new start cancels the pending one.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup

import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Tooltip
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.geometry.unit

val COPY_BUTTON_SIZE = 2.25.unit

@Composable
fun CopyToClipboard(
    enabled: Boolean = true,
    content: @Composable CopyToClipboardScope.() -> Unit
) {
    val clipboardManager = LocalClipboardManager.current
    // Remembered without keys, so content gets the same scope object on every recomposition; copy
    // wraps the plain string in an AnnotatedString for setText.
    val contentScope = remember {
        object : CopyToClipboardScope {
            override fun copy(value: String) {
                clipboardManager.setText(AnnotatedString(value))
            }
        }
    }
    // The tooltip receives the same enabled flag, so a disabled copier also gets no tooltip.
    CopyTooltip(enabled = enabled) {
        contentScope.content()
    }
}

@Composable
fun CopyToClipboardButton(
    contentDescription: String,
    enabled: Boolean = true,
    imageSize: Dp = 2.unit,
    size: Dp = COPY_BUTTON_SIZE,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
    textProvider: () -> String
) {
    // Picks the icon: true shows the checkmark, false the copy icon.
    val isClicked = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    CopyToClipboard(enabled = enabled) {
        val key = if (isClicked.value) GenericImageKeys.checkmark else GenericImageKeys.copy

        IconButton(
            key = key,
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
            enabled = enabled,
            size = size,
            imageSize = imageSize,
            contentDescription = contentDescription,
            tint = tint,
            onClick = remember(enabled, this, textProvider, scope) {
                {
                    // The button is already given enabled, and this check also keeps a remembered
                    // callback from copying once disabled.
                    if (enabled) {
                        copy(textProvider())

                        isClicked.value = true
                        // Show the checkmark for a moment, then switch back to the copy icon
                        scope.launch {
                            delay(1000)
                            isClicked.value = false
                        }
                    }
                }
            }
        )
    }
}

@Composable
fun CopyToClipboardButton(
    textToCopy: String,
    contentDescription: String,
    imageSize: Dp = 2.unit,
    size: Dp = COPY_BUTTON_SIZE,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
) {
    // Calls the provider-based overload with enabled left at its default of true; remembering the
    // lambda by textToCopy keeps its identity stable, so the onClick remember key only changes
    // when the text does.
    CopyToClipboardButton(
        contentDescription = contentDescription,
        imageSize = imageSize,
        size = size,
        tint = tint,
        textProvider = remember(textToCopy) { { textToCopy } },
    )
}

@Composable
fun CopyTooltip(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    delay: Duration = 500.milliseconds,
    tooltipPlacement: TooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 16.dp)),
    content: @Composable () -> Unit
) {
    val i18n = LocalI18n.current
    val defaultTooltipText = i18n.tr("Copy to clipboard")
    val copiedTooltipText = i18n.tr("Copied!")

    val tooltipText = rememberResettableState(defaultTooltipText)
    // Window-space bounds of the wrapped content, Rect.Zero until the first layout pass; every
    // hover check tests against it.
    val parentBounds = remember { mutableStateOf(Rect.Zero) }
    // Window-space top-left of the popup, needed because pointer positions inside the popup are
    // relative to the popup, not to the content.
    val popupPosition = remember { mutableStateOf(Offset.Zero) }
    val isVisible = remember { mutableStateOf(false) }
    // Seeded from enabled, then changed only by the LaunchedEffect below, so re-enabling takes
    // effect after the same delay as showing.
    val isEnabled = remember { mutableStateOf(enabled) }
    val scope = rememberCoroutineScope()
    // Pending delayed show; replaced on each Enter and cancelled on hide.
    val showingJob = remember { mutableStateOf<Job?>(null) }
    // Pending delayed enable; cancelled by both enable and disable.
    val enablingJob = remember { mutableStateOf<Job?>(null) }
    Box(
        modifier = modifier
            .onGloballyPositioned {
                parentBounds.value = it.boundsInWindow()
            }
            .onPointerEvent(PointerEventType.Enter) {
                // The tooltip appears only after delay (500 ms by default) of hovering.
                showingJob.startShowing(
                    scope = scope,
                    delay = delay,
                    isVisible = isVisible
                )
            }
            .onPointerEvent(PointerEventType.Move) { event ->
                val globalPosition = parentBounds.value.topLeft + event.getPosition()
                // Event positions are local to the box, so adding the box's window top-left makes
                // them comparable with parentBounds; e.g. topLeft (100, 40) plus (5, 5) gives
                // (105, 45), still inside, so nothing hides.
                showingJob.hideIfNotHovered(
                    parentBounds = parentBounds,
                    defaultTooltipText = defaultTooltipText,
                    isVisible = isVisible,
                    tooltipText = tooltipText,
                    globalPosition = globalPosition
                )
            }
            .onPointerEvent(PointerEventType.Exit) { event ->
                val globalPosition = parentBounds.value.topLeft + event.getPosition()
                // An Exit position lies outside the box, so this normally hides the tooltip and
                // resets its text.
                showingJob.hideIfNotHovered(
                    parentBounds = parentBounds,
                    defaultTooltipText = defaultTooltipText,
                    isVisible = isVisible,
                    tooltipText = tooltipText,
                    globalPosition = globalPosition
                )
            }
            .pointerInput(Unit) {
                // Runs on the Initial pass and consumes nothing, so the text changes to "Copied!"
                // before the content handles the same press.
                detectDown {
                    tooltipText.value = copiedTooltipText
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        content()

        // Both flags are needed, so a hover that finished while disabled stays hidden until the
        // enable delay has passed.
        if (isVisible.value && isEnabled.value) {
            // With the default CursorPoint placement the popup appears 16 dp below the cursor.
            val provider = tooltipPlacement.positionProvider(Offset.Zero)
            Popup(
                popupPositionProvider = provider,
                onDismissRequest = { isVisible.value = false }
            ) {
                Box(
                    Modifier
                        .onGloballyPositioned {
                            popupPosition.value = it.positionInWindow()
                        }
                        .onPointerEvent(PointerEventType.Move) { event ->
                            val globalPosition = popupPosition.value + event.getPosition()
                            // The check still uses the content's bounds, so moving onto any part
                            // of the popup that lies outside the content hides the tooltip.
                            showingJob.hideIfNotHovered(
                                parentBounds = parentBounds,
                                defaultTooltipText = defaultTooltipText,
                                isVisible = isVisible,
                                tooltipText = tooltipText,
                                globalPosition = globalPosition
                            )
                        }
                        .onPointerEvent(PointerEventType.Exit) { event ->
                            val globalPosition = popupPosition.value + event.getPosition()
                            showingJob.hideIfNotHovered(
                                parentBounds = parentBounds,
                                defaultTooltipText = defaultTooltipText,
                                isVisible = isVisible,
                                tooltipText = tooltipText,
                                globalPosition = globalPosition
                            )
                        },
                ) {
                    Tooltip(tooltipText.value)
                }
            }
        }
    }

    // Restarts whenever enabled changes: disabling hides at once and resets the text, while
    // enabling waits delay first.
    LaunchedEffect(enabled) {
        if (enabled) {
            enablingJob.enable(scope, delay, isEnabled)
        } else {
            enablingJob.disable(defaultTooltipText, isEnabled, tooltipText)
        }
    }
}

/**
 * Uses only the first pointer change and assumes the event has at least one.
 */
private fun PointerEvent.getPosition() = changes.first().position

/**
 * pointerInput is keyed on the type, pass and handler, so a new handler instance restarts the
 * loop.
 */
private fun Modifier.onPointerEvent(
    eventType: PointerEventType,
    pass: PointerEventPass = PointerEventPass.Main,
    onEvent: AwaitPointerEventScope.(event: PointerEvent) -> Unit,
) = this.pointerInput(eventType, pass, onEvent) {
    awaitPointerEventScope {
        // Forward only events of the requested type
        while (true) {
            // Events of other types are skipped without being consumed, so other handlers still
            // see them.
            val event = awaitPointerEvent(pass)
            if (event.type == eventType) {
                onEvent(event)
            }
        }
    }
}

/**
 * Enters a fresh awaitPointerEventScope for each event and reports the position of the first
 * change that just went down; other events are ignored.
 */
private suspend fun PointerInputScope.detectDown(onDown: (Offset) -> Unit) {
    while (true) {
        awaitPointerEventScope {
            val event = awaitPointerEvent(PointerEventPass.Initial)

            event.changes.firstOrNull {
                it.changedToDown()
            }?.also {
                onDown(it.position)
            }
        }
    }
}

private fun MutableState<Job?>.startShowing(
    scope: CoroutineScope,
    delay: Duration,
    isVisible: MutableState<Boolean>,
) {
    // Cancelling first means repeated Enter events restart the timer instead of stacking several
    // shows.
    value?.cancel()
    value = scope.launch {
        delay(delay)
        isVisible.value = true
    }
}

private fun MutableState<Job?>.hide(
    defaultTooltipText: String,
    isVisible: MutableState<Boolean>,
    tooltipText: MutableState<String>,
) {
    // Cancelling the pending show keeps a tooltip that has not appeared yet from popping up after
    // the pointer leaves.
    value?.cancel()
    isVisible.value = false
    // Resetting here means the next hover starts with the default text, not "Copied!".
    tooltipText.value = defaultTooltipText
}

private fun MutableState<Job?>.enable(
    scope: CoroutineScope,
    delay: Duration,
    isEnabled: MutableState<Boolean>,
) {
    // Same pattern as startShowing: only the newest enable request can take effect.
    value?.cancel()
    value = scope.launch {
        delay(delay)
        isEnabled.value = true
    }
}

private fun MutableState<Job?>.disable(
    defaultTooltipText: String,
    isEnabled: MutableState<Boolean>,
    tooltipText: MutableState<String>,
) {
    // Cancelling the pending enable keeps a disable followed closely by an old enable job from
    // flipping the flag back to true.
    value?.cancel()
    isEnabled.value = false
    tooltipText.value = defaultTooltipText
}

private fun MutableState<Job?>.hideIfNotHovered(
    parentBounds: MutableState<Rect>,
    defaultTooltipText: String,
    isVisible: MutableState<Boolean>,
    tooltipText: MutableState<String>,
    globalPosition: Offset,
) {
    // Contains treats the right and bottom edges as outside, so a pointer exactly on those edges
    // hides the tooltip.
    if (!parentBounds.value.contains(globalPosition)) {
        hide(defaultTooltipText, isVisible, tooltipText)
    }
}
