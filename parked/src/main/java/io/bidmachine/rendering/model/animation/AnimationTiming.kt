/*
 * Pairs an animation's easing curve with how long it runs.
 */
package io.bidmachine.rendering.model.animation

import io.bidmachine.rendering.model.animation.easing.AnimationEasing
import kotlin.time.Duration

class AnimationTiming(
    val animationEasing: AnimationEasing,
    val duration: Duration
)
