/*
 * Value holder for a rectangle given by its four edges, plus whether the area is transparent.
 */
package app.privacy.model

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class ObstructionArea(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val isTransparent: Boolean
)
