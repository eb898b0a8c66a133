/*
 * Closed set of banner sizes: a fixed standard size, or adaptive sizes whose optional dp
 * dimensions must be positive when given.
 */
package com.elvelin.sirius.api

sealed interface BannerAdSize {
    data object Standard : BannerAdSize

    data class InlineAdaptive @JvmOverloads constructor(
        val widthDp: Int? = null,
        val maxHeightDp: Int? = null
    ) : BannerAdSize {
        /**
         * Null means the dimension is left unset, while zero or a negative value throws
         * IllegalArgumentException, so InlineAdaptive(widthDp = 0) fails at construction.
         */
        init {
            require(widthDp == null || widthDp > 0) { "widthDp must be > 0 when provided" }
            require(maxHeightDp == null || maxHeightDp > 0) { "maxHeightDp must be > 0 when provided" }
        }
    }

    data class AnchoredAdaptive(
        val widthDp: Int? = null
    ) : BannerAdSize {
        init {
            require(widthDp == null || widthDp > 0) { "widthDp must be > 0 when provided" }
        }
    }
}
