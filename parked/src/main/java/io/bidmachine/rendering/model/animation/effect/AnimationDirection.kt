/*
 * Lists the four slide directions, each with a text key; get passes all values and the key to
 * find.
 */
package io.bidmachine.rendering.model.animation.effect

import io.bidmachine.util.KeyHolder
import io.bidmachine.util.find

enum class AnimationDirection(override val key: String) : KeyHolder {

    Left("left"),
    Right("right"),
    Up("up"),
    Down("down");

    companion object {

        @JvmStatic
        fun get(key: String?): AnimationDirection? {
            return find(values(), key)
        }

    }

}
