/*
 * Lists failure codes for the selection step; each constant exposes its fixed dot-separated string
 * through the ErrorCode id property.
 */
package app.errors

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class SelectionErrorCode(private val errorId: String) : ErrorCode {
    TIMEOUT("selection.timeout"),
    NO_FILL("selection.no_fill"),
    INTERRUPTED("selection.interrupted"),
    MISSING_SELECTORS("selection.missing_selectors"),
    MISSING_ADAPTERS("selection.missing_adapters"),
    MISSING_AD_UNIT("selection.missing_ad_unit"),
    INVALID_CONFIG("selection.invalid_config"),
    /**
     * UNKNOWN maps to an id ending in undefined rather than unknown, and RTB_UNKNOWN adds an rtb
     * segment.
     */
    UNKNOWN("selection.undefined"),
    RTB_UNKNOWN("selection.rtb.undefined");

    override val id: String get() = errorId
}
