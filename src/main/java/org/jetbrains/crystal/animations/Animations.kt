package org.jetbrains.crystal.animations

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically

/**
 * Every tween here uses this easing unless the caller passes its own.
 */
private val DEFAULT_ANIMATION_EASING = FastOutSlowInEasing

fun <T> defaultTween(
    durationMillis: Int = 250,
    easing: Easing = DEFAULT_ANIMATION_EASING,
    delayMillis: Int = 0
): TweenSpec<T> {
    // tween takes duration, delay, then easing, which is not this function's parameter order, so
    // keep these positional arguments in this order.
    return tween(durationMillis, delayMillis, easing)
}

/**
 * Same as defaultTween, but lasts 120 ms instead of 250 ms.
 */
fun <T> fastTween(
    durationMillis: Int = 120,
    easing: Easing = DEFAULT_ANIMATION_EASING,
    delayMillis: Int = 0
): TweenSpec<T> {
    return defaultTween(durationMillis, easing, delayMillis)
}

val DefaultEnterTransition: EnterTransition = fadeIn(
    animationSpec = defaultTween()
)

/**
 * The fade and the size change use the same spec, so both finish together.
 */
val DefaultVerticalExpandTransition: EnterTransition = fadeIn(animationSpec = defaultTween()) +
        expandVertically(animationSpec = defaultTween())

val FastEnterTransition: EnterTransition = fadeIn(
    animationSpec = fastTween()
)

val FastVerticalExpandTransition: EnterTransition = fadeIn(animationSpec = fastTween()) +
        expandVertically(animationSpec = fastTween())

val DefaultExitTransition: ExitTransition = fadeOut(
    animationSpec = defaultTween()
)

val DefaultVerticalShrinkTransition: ExitTransition = fadeOut(animationSpec = defaultTween()) +
        shrinkVertically(animationSpec = defaultTween())

val FastExitTransition: ExitTransition = fadeOut(
    animationSpec = fastTween()
)

val FastVerticalShrinkTransition: ExitTransition = fadeOut(animationSpec = fastTween()) +
        shrinkVertically(animationSpec = fastTween())
