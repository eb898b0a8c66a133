/*
 * Pairs one animation's timing with the list of effects it uses.
 */
package io.bidmachine.rendering.model.animation

import io.bidmachine.rendering.model.animation.effect.AnimationEffect

class AnimationParams(
    val animationTiming: AnimationTiming,
    val animationEffectList: List<AnimationEffect>
)
