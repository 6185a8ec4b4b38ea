/*
 * Provides a single-line text input built on BasicTextField, with a floating label, a placeholder,
 * an underline and optional trailing content. The outer Input overload keeps its own copy of the
 * edited value. It passes edits to onInput either at once or after a cancellable delay, and fires
 * onChange on focus loss or a bare Enter press, then renders through the inner overload. The inner
 * overload draws the field and passes on only edits that differ from its current value. Both
 * callbacks compare against the value the caller passed in, so they fire only when the edit
 * differs from it.
 */
package org.jetbrains.crystal

import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Default for onInputEventDelay, in milliseconds as passed to delay. With 0, onInput fires on
 * every edit without waiting; a provider higher in the tree can set a delay for every Input
 * beneath it.
 */
val LocalOnInputEventDelay = compositionLocalOf { 0L }

/**
 * Components that emit values during typing.
 *
 * #### Difference between onInput and onChange:
 * ##### onInput is called whenever the content inside the component changes. (during typing)
 * ```Kotlin
 *     var value by remember { mutableString("") }
 *
 *     Input(
 *       value = value,
 *       onInput = {newValue ->
 *
 *         value = newValue
 *       },
 *     )
 * ```
 *
 * ##### onChange is called only when the component loses focus or when the Enter key is pressed.
 * ```Kotlin
 *     var value by remember { mutableString("") }
 *
 *     Input(
 *       value = value,
 *       onInput = {newValue ->
 *
 *         value = newValue
 *       },
 *       onChange = {newValue ->
 *
 *         validateApi(value)
 *
 *         value = newValue
 *       },
 *     )
 * ```
 */
@Composable
fun Input(
  value: TextFieldValue,
  modifier: Modifier = Modifier,
  onInputEventDelay: Long = LocalOnInputEventDelay.current,
  onInput: ((TextFieldValue) -> Unit)? = null,
  onChange: ((TextFieldValue) -> Unit)? = null,
  enabled: Boolean = true,
  readOnly: Boolean = false,
  label: String? = null,
  placeholder: String? = null,
  isError: Boolean = false,
  textStyle: TextStyle = LocalTextStyle.current,
  visualTransformation: VisualTransformation = VisualTransformation.None,
  keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
  keyboardActions: KeyboardActions = KeyboardActions.Default,
  trailingContent: (@Composable () -> Unit)? = null
) {
  // A negative delay throws IllegalArgumentException before any state is remembered.
  require(onInputEventDelay >= 0) { "inputEventDelay must be non-negative" }
  // Read through State so the remembered callbacks and key handlers below compare against the
  // latest value the caller passed, not the one from the first composition.
  val value by rememberUpdatedState(value)
  val onInput by rememberUpdatedState(onInput)
  // Remembered once, yet it still reaches the newest onInput because it reads the
  // rememberUpdatedState delegate at call time. It fires only when the edit differs from the
  // caller's value, so text the caller already holds is not reported again.
  val fireOnInputEvent = remember { fun(_previousValue: TextFieldValue, _newValue: TextFieldValue) {
    if (_previousValue != _newValue) {

      onInput?.invoke(_newValue)
    }
  }}
  val onChange by rememberUpdatedState(onChange)
  // Same pattern for onChange: it compares the caller's value with the local edit, so leaving
  // focus or pressing Enter without an edit fires nothing.
  val fireOnChangeEvent = remember { fun(_previousValue: TextFieldValue, _newValue: TextFieldValue) {
    if (_previousValue != _newValue) {

      onChange?.invoke(_newValue)
    }
  }}
  val coroutine = rememberCoroutineScope()
  // Holds the pending delayed onInput launch so a newer edit or an Enter press can cancel it.
  val inputEventJob = remember { mutableStateOf<Job?>(null) }
  val text = value.text
  // Local copy of the edited value, keyed only on the caller's text. When the caller commits new
  // text, the copy is rebuilt from it; a caller change that keeps the same text, such as a
  // selection move, does not overwrite local edits.
  val inputStateValue = remember(text) { mutableStateOf(value) }

  val modifier = modifier
    // fire change event when this component loses focus
    .onFocusChanged { focusEvent -> if (!focusEvent.hasFocus) { fireOnChangeEvent(value, inputStateValue.value) } }
    // fire change event when the enter key is pressed
    .onKeyEvent { keyEvent ->
      val isEnter = keyEvent.run { key == Key.Enter && !isAltPressed && !isCtrlPressed && !isMetaPressed && !isShiftPressed }
      // Enter counts only with no Alt, Ctrl, Meta or Shift held. Returning isEnter consumes the
      // key so the text field never receives it.
      if (isEnter) {

        // onChange fires before the flushed onInput below, so on Enter callers see onChange first.
        fireOnChangeEvent(value, inputStateValue.value)

        // Enter flushes any pending delayed onInput. With a 300 ms delay, typing "ab" and pressing
        // Enter within 300 ms reports "ab" at once, and the cancelled job never fires.
        inputEventJob.value?.cancel()
        fireOnInputEvent(value, inputStateValue.value)
      }
      isEnter
    }

  Input(
    value = inputStateValue.value,
    modifier = modifier,
    onValueChange = remember(onInputEventDelay, value, coroutine, inputStateValue) { { newValue ->
      if (onInputEventDelay == 0L) {

        // With no delay, onInput runs synchronously inside the edit event.
        fireOnInputEvent(value, newValue)
      }
      else {

        // Each edit cancels the previous pending launch, so a burst of edits reports only the last
        // one. With a delay of 300, edits "a" at 0 ms and "ab" at 100 ms give a single
        // onInput("ab") at about 400 ms.
        inputEventJob.value?.cancel()
        inputEventJob.value = coroutine.launch {

          delay(onInputEventDelay)
          // value is read through its State when the delay ends, so the comparison uses whatever
          // the caller holds at that moment.
          fireOnInputEvent(value, newValue)
        }
      }

      // The local copy updates at once whatever the delay, so the field shows typed text before
      // the caller receives it.
      inputStateValue.value = newValue
    } },

    enabled = enabled,
    readOnly = readOnly,
    label = label,
    placeholder = placeholder,
    isError = isError,
    textStyle = textStyle,
    visualTransformation = visualTransformation,
    keyboardOptions = keyboardOptions,
    keyboardActions = keyboardActions,
    trailingContent = trailingContent,
  )
}

/**
 * Components that emit values during typing.
 */
@Composable
fun Input(
  value: TextFieldValue,
  modifier: Modifier = Modifier,
  onValueChange: (TextFieldValue) -> Unit,
  enabled: Boolean = true,
  readOnly: Boolean = false,
  label: String? = null,
  placeholder: String? = null,
  isError: Boolean = false,
  textStyle: TextStyle = LocalTextStyle.current,
  visualTransformation: VisualTransformation = VisualTransformation.None,
  keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
  keyboardActions: KeyboardActions = KeyboardActions.Default,
  trailingContent: (@Composable () -> Unit)? = null
) {
  val value by rememberUpdatedState(value)
  // Spacing derived from the font size and used as bottom padding, label gap and part of the
  // height; 12sp gives 5, which is then used as dp.
  val labelSpacer = textStyle.fontSize.value / 2.4f

  val interactionSource = remember { MutableInteractionSource() }
  // Focus from the shared interaction source drives the label position and the underline width.
  val isFocused by interactionSource.collectIsFocusedAsState()
  val textFieldColor = TextFieldDefaults.textFieldColors(
    textColor = CrystalPalette.General.primaryText.current,
    unfocusedIndicatorColor = CrystalPalette.General.border.current,
    placeholderColor = CrystalPalette.General.tertiaryText.current,
  )
  // Text, label and placeholder colors animate with fastTween; the indicator color below is used
  // without animation.
  val textColor by animateColorAsState(textFieldColor.textColor(enabled).value, fastTween())
  val labelColor by animateColorAsState(textFieldColor.labelColor(
    enabled = enabled,
    error = isError,
    interactionSource = interactionSource
  ).value, fastTween())
  val placeholderColor by animateColorAsState(textFieldColor.placeholderColor(enabled).value, fastTween())
  val indicatorColor by textFieldColor.indicatorColor(enabled, isError, interactionSource)
  // The underline is 2 dp when focused and 1 dp otherwise; despite the name, it switches without
  // animation.
  val animatedStrokeWidth = if (isFocused) 2f else 1f
  val modifier = modifier
    .pointerHoverIcon(PointerIcon.Text)
    .padding(vertical = 2.dp)
    .drawBehind(remember(animatedStrokeWidth, indicatorColor) {
      {
        // drawBehind comes after the 2 dp vertical padding, so its size excludes that padding. y
        // puts the line's centre half a stroke below the content, so a 2 dp stroke fills the
        // bottom padding exactly.
        val strokeWidth = animatedStrokeWidth * density
        val y = size.height + strokeWidth / 2
        drawLine(indicatorColor, Offset(0f, y), Offset(size.width, y), strokeWidth)
      }
    })
    .sizeIn(
      minWidth = TextFieldDefaults.MinWidth,
      minHeight = computeInputHeight(textStyle, label, labelSpacer)
    )

  val inputTextStyle = textStyle.copy(color = textColor)
  BasicTextField(
    value = value,
    onValueChange = remember(onValueChange, value) { { newValue ->
      if (value != newValue) {

        // Edits equal to the current value are dropped, so callers see only real changes.
        onValueChange(newValue)
      }
    } },

    modifier = modifier,
    enabled = enabled,
    readOnly = readOnly,
    textStyle = inputTextStyle,
    keyboardOptions = keyboardOptions,
    keyboardActions = keyboardActions,
    singleLine = true,
    visualTransformation = visualTransformation,
    interactionSource = interactionSource,
    cursorBrush = SolidColor(indicatorColor),

    decorationBox = { innerTextField ->
      Row(
        modifier = Modifier.padding(bottom = labelSpacer.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom
      ) {
        // weight with fill = false caps the text area at the remaining width without forcing it to
        // fill, which leaves room for trailing content at the right under SpaceBetween.
        Box(
          modifier = Modifier.weight(1f, false),
          contentAlignment = Alignment.BottomStart,
        ) {
          if (label != null) {
            // The label rises by one font size plus labelSpacer when the field is focused, has
            // text or has a placeholder; otherwise it sits on the text line. At 12sp, y is -17,
            // and both components are used as dp.
            val y by animateIntOffsetAsState(when {

              isFocused || value.text.isNotEmpty() || !placeholder.isNullOrEmpty() -> IntOffset(0,
                -(textStyle.fontSize.value + labelSpacer).toInt())

              else -> IntOffset.Zero
            }, fastTween())
            Text(
              label,
              modifier = Modifier.offset(y.x.dp, y.y.dp),
              color = labelColor,
              softWrap = false,
              style = textStyle,
            )
          }
          // The placeholder shows only while the text is empty; whenever a placeholder is set the
          // label is raised, so the two never overlap.
          if (value.text.isEmpty() && !placeholder.isNullOrEmpty()) {
            Text(
              placeholder,
              color = placeholderColor,
              softWrap = false,
              style = textStyle,
            )
          }
          // A space in textStyle with width 0.unit adds one line of text height to the Box without
          // taking any width.
          Text(
            " ",
            modifier = Modifier.width(0.unit),
            style = textStyle,
          )
          // Composed last, so the editable text is drawn above the label and placeholder.
          innerTextField()
        }

        if (trailingContent != null) {
          // The spacer appears only together with trailing content.
          Spacer(Modifier.width(0.25.unit))
          trailingContent()
        }
      }
    }
  )
}

/**
 * Minimum height, treating fontSize.value as dp: bottom spacer, one text line and a gap, plus
 * another line and spacer when there is a label. At 12sp this gives (12+5)+5+12+5 = 39 dp with a
 * label and 22 dp without.
 */
private fun computeInputHeight(
  textStyle: TextStyle,
  label: String?,
  labelSpacer: Float
): Dp {
  val lineHeightSp = textStyle.fontSize.value

  return ((
    if (label == null) 0f
    else lineHeightSp + labelSpacer
    ) + labelSpacer + lineHeightSp + labelSpacer).dp
}
