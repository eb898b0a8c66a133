/*
 * Declares a source of safe-area insets exposed as a StateFlow, and a type that pairs those insets
 * with a list of obstruction areas.
 */
package app.display

import androidx.annotation.RestrictTo
import app.privacy.model.ObstructionArea
import kotlinx.coroutines.flow.StateFlow

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface ObstructionSource {
    data class SafeArea(val top: Int, val bottom: Int, val left: Int, val right: Int) {
        /**
         * Sum of both side insets, e.g. left 10 and right 24 give 34.
         */
        val horizontal: Int get() = left + right
    }

    data class DetailedObstructions(
        val safeArea: SafeArea,
        val obstructionAreas: List<ObstructionArea>
    )

    fun observeSafeArea(): StateFlow<SafeArea>
}
