package app.errors

/**
 * Typed error code identified by a string id.
 */
sealed interface ErrorCode {
    /**
     * Ids carry a per-enum dotted prefix, so codes from different enums never share an id.
     */
    val id: String
}
