/*
 * Names what a slide distance is measured against, the view itself or the screen, looked up by
 * text key.
 */
package io.bidmachine.rendering.model.animation.effect

import io.bidmachine.util.KeyHolder
import io.bidmachine.util.find

enum class AnimationBase(override val key: String) : KeyHolder {

    Self("self"),
    Screen("screen");

    companion object {

        @JvmStatic
        fun get(key: String?): AnimationBase? {
            return find(values(), key)
        }

    }

}
