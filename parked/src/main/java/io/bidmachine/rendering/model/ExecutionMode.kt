/*
 * Lists the parallel and sequence execution modes, each with a text key; get passes all values and
 * the key to find.
 */
package io.bidmachine.rendering.model

import io.bidmachine.util.KeyHolder
import io.bidmachine.util.find

enum class ExecutionMode(override val key: String) : KeyHolder {

    Parallel("parallel"),
    Sequence("sequence");

    companion object {

        @JvmStatic
        fun get(key: String?): ExecutionMode? {
            return find(values(), key)
        }

    }

}
