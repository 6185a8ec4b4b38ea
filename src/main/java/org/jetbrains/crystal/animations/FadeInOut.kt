/*
 * Wraps AnimatedVisibility so callers get callbacks when a show or hide animation starts and ends.
 * A remembered transition state is retargeted on every recomposition, and a remembered flag marks
 * an animation in progress, so each callback runs once per transition through SideEffect after
 * composition. Two overloads delegate to the core function: one with faster default transitions
 * and one driven by a nullable value.
 */
package org.jetbrains.crystal.animations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun FadeInOut(
  visible: Boolean,
  modifier: Modifier = Modifier,
  enter: EnterTransition = defaultEnterTransition,
  exit: ExitTransition = defaultExitTransition,
  onAnimationStart: ((isVisible: Boolean) -> Unit)? = null,
  onAnimationEnd: ((isVisible: Boolean) -> Unit)? = null,
  content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
  // Seeded with visible, so the first composition shows or hides the content without animating.
  val visibleState = remember { MutableTransitionState(visible) }
  visibleState.targetState = visible
  // True between the start and end callbacks, which keeps onAnimationStart from firing again on
  // each recomposition during one animation.
  val animatedState = remember { mutableStateOf(false) }

  AnimatedVisibility(visibleState, modifier, enter, exit, content = content)

  if (visibleState.isIdle) {
    if (animatedState.value) {
      // Once idle, currentState equals the target, so the end callback receives the new
      // visibility.
      val transitionEndListener: () -> Unit = remember(onAnimationEnd, visibleState) {
        {
          animatedState.value = false
          onAnimationEnd?.invoke(visibleState.currentState)
        }
      }
      SideEffect(transitionEndListener)
    }
  }
  else {
    // While the transition runs, currentState still holds the state being left, so fading in
    // passes false to onAnimationStart.
    val transitionStartListener = remember(onAnimationStart, visibleState) {
      {
        if (!animatedState.value) {
          onAnimationStart?.invoke(visibleState.currentState)
        }
        animatedState.value = true
      }
    }
    SideEffect(transitionStartListener)
  }
}

@Composable
fun FastFadeInOut(
  visible: Boolean,
  modifier: Modifier = Modifier,
  enter: EnterTransition = fastEnterTransition,
  exit: ExitTransition = fastExitTransition,
  onAnimationStart: ((isVisible: Boolean) -> Unit)? = null,
  onAnimationEnd: ((isVisible: Boolean) -> Unit)? = null,
  content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
  // Only the default transitions differ from FadeInOut.
  FadeInOut(
    visible = visible,
    modifier = modifier,
    enter = enter,
    exit = exit,
    onAnimationStart = onAnimationStart,
    onAnimationEnd = onAnimationEnd,
    content = content
  )
}

// Shown while value is non-null; the last non-null value stays rendered during the fade-out
@Composable
fun <T> FadeInOut(
  value: T?,
  modifier: Modifier = Modifier,
  enter: EnterTransition = defaultEnterTransition,
  exit: ExitTransition = defaultExitTransition,
  onAnimationStart: ((isVisible: Boolean) -> Unit)? = null,
  onAnimationEnd: ((isVisible: Boolean) -> Unit)? = null,
  content: @Composable AnimatedVisibilityScope.(T) -> Unit,
) {
  val lastNonNullValue = remember { mutableStateOf<T?>(null) }

  // Null values leave the kept value untouched, and the content lambda reads the kept value
  // instead of value.
  if (value != null) {
    lastNonNullValue.value = value
  }

  FadeInOut(
    visible = value != null,
    modifier = modifier,
    enter = enter,
    exit = exit,
    onAnimationStart = onAnimationStart,
    onAnimationEnd = onAnimationEnd
  ) {
    // Null only until the first non-null value arrives, so nothing renders before then.
    lastNonNullValue.value?.let {
      content(it)
    }
  }
}
