/*
 * Models item animations as from/to ranges: each animation changes opacity, and Shift and Rotate
 * add offset or angle ranges.
 */
package com.jetbrains.toolbox.tools.model.subscription

interface SubscriptionItemAnimation {
    val opacity: AnimationRange<Float>

    data class AnimationRange<T>(val from: T, val to: T)

    interface Shift : SubscriptionItemAnimation {
        val offsetX: AnimationRange<Float>
        val offsetY: AnimationRange<Float>
    }

    interface Rotate : SubscriptionItemAnimation {
        val angle: AnimationRange<Float>
    }
}
