package com.elvelin.inventory.api.ads

import androidx.annotation.RestrictTo

/**
 * A11-owned container for non-MREC ad size models.
 *
 * Detailed implementations live in nested member wrappers.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
sealed interface AdSize : AdSizeBase {

    /**
     * Standard ad size collapses width/height into a single semantic model.
     */
    data object Standard : AdSize

    /**
     * Anchored adaptive ad size model.
     */
    data class AnchoredAdaptive(
        val widthDp: Int? = null,
    ) : AdSize {
        init {
            // A null width means none was given and is accepted; a supplied width of zero or less
            // throws IllegalArgumentException during construction.
            widthDp?.let { width ->
                require(width > 0) { "widthDp must be > 0 when provided" }
            }
        }
    }

    /**
     * Inline adaptive ad size model.
     */
    data class InlineAdaptive(
        val widthDp: Int? = null,
        val maxHeightDp: Int? = null,
    ) : AdSize
}
