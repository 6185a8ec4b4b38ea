/*
 * Supplies shared tween specs and ready-made enter and exit transitions so animations use matching
 * timing. Both tween helpers use FastOutSlowInEasing; fastTween only lowers the default duration
 * from 250 to 120 ms and hands off to defaultTween. Each vertical transition adds a fade to an
 * expand or shrink, and both halves use the same spec.
 */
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

private val DEFAULT_ANIMATION_EASING = FastOutSlowInEasing

fun <T> defaultTween(
    durationMillis: Int = 250,
    easing: Easing = DEFAULT_ANIMATION_EASING,
    delayMillis: Int = 0
): TweenSpec<T> {
    // tween takes delay before easing, unlike this function's own parameter order, so the
    // arguments are reordered positionally here.
    return tween(durationMillis, delayMillis, easing)
}

fun <T> fastTween(
    durationMillis: Int = 120,
    easing: Easing = DEFAULT_ANIMATION_EASING,
    delayMillis: Int = 0
): TweenSpec<T> {
    // Arguments follow defaultTween's order, so fastTween() becomes tween(120, 0,
    // FastOutSlowInEasing).
    return defaultTween(durationMillis, easing, delayMillis)
}

val defaultEnterTransition: EnterTransition = fadeIn(
    animationSpec = defaultTween()
)

/**
 * The "+" runs the fade and the expand together over the same 250 ms, so neither ends before the
 * other.
 */
val DefaultVerticalExpandTransition: EnterTransition = fadeIn(animationSpec = defaultTween()) +
        expandVertically(animationSpec = defaultTween())

val fastEnterTransition: EnterTransition = fadeIn(
    animationSpec = fastTween()
)

val fastVerticalExpandTransition: EnterTransition = fadeIn(animationSpec = fastTween()) +
        expandVertically(animationSpec = fastTween())

val defaultExitTransition: ExitTransition = fadeOut(
    animationSpec = defaultTween()
)

val DefaultVerticalShrinkTransition: ExitTransition = fadeOut(animationSpec = defaultTween()) +
        shrinkVertically(animationSpec = defaultTween())

val fastExitTransition: ExitTransition = fadeOut(
    animationSpec = fastTween()
)

val fastVerticalShrinkTransition: ExitTransition = fadeOut(animationSpec = fastTween()) +
        shrinkVertically(animationSpec = fastTween())

/** The vertical transitions under the names most callers use. */
@get:JvmName("defaultVerticalExpandTransitionAlias")
val defaultVerticalExpandTransition: EnterTransition get() = DefaultVerticalExpandTransition
/**
 * Without these JvmName annotations, both lowercase getters would compile to the same JVM method
 * names as the capitalized properties' getters, and the two would clash.
 */
@get:JvmName("defaultVerticalShrinkTransitionAlias")
val defaultVerticalShrinkTransition: ExitTransition get() = DefaultVerticalShrinkTransition
