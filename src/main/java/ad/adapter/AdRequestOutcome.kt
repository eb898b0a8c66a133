/*
 * Enumerates how an ad request ended, each value carrying a hyphenated reason string.
 */
package ad.adapter

enum class AdRequestOutcome(val reason: String) {
    FINISHED_FILL("finished-fill"),
    FINISHED_NO_FILL("finished-no-fill"),
    FINISHED_TIMEOUT("finished-timeout"),
    FINISHED_FAIL("finished-fail"),
    NOT_FINISHED_LOADING("not-finished-loading")
}
