package com.elvelin.inventory.api.adsize

/**
 * Ad sizes for inline (banner-like) slots.
 */
public sealed interface AdSize : AdSizeBase {
    /**
     * Standard fixed size.
     */
    public data object Standard : AdSize

    /**
     * Inline adaptive size.
     *
     * - [widthDp] optionally sets the requested ad width.
     * - [maxHeightDp] optionally sets the maximum height.
     */
    public data class InlineAdaptive(
        val widthDp: Int? = null,
        val maxHeightDp: Int? = null,
    ) : AdSize

    /**
     * Anchored adaptive size.
     *
     * - If [widthDp] is provided, it must be greater than zero.
     */
    public data class AnchoredAdaptive(
        val widthDp: Int? = null,
    ) : AdSize {
        /**
         * A null widthDp means no width was requested; zero or a negative width throws
         * IllegalArgumentException at construction.
         */
        init {
            require(widthDp == null || widthDp > 0) { "widthDp must be > 0 when provided" }
        }
    }
}
