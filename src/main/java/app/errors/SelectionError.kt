/*
 * Error codes for selection failures such as timeout, no fill or missing setup. Ids use the
 * selection prefix, and RTB_UNKNOWN nests under selection.rtb.
 */
package app.errors

enum class SelectionError(
    override val id: String,
) : ErrorCode {
    TIMEOUT("selection.timeout"),
    NO_FILL("selection.no_fill"),
    INTERRUPTED("selection.interrupted"),
    MISSING_SELECTORS("selection.missing_selectors"),
    MISSING_ADAPTERS("selection.missing_adapters"),
    MISSING_AD_UNIT("selection.missing_ad_unit"),
    INVALID_CONFIG("selection.invalid_config"),
    UNKNOWN("selection.undefined"),
    RTB_UNKNOWN("selection.rtb.undefined"),
}
