/*
 * Lists the possible outcomes of an adapter load, each paired with a hyphenated reason string.
 */
package ads.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class AdLoadStatus(val reason: String) {
    FINISHED_FILL("finished-fill"),
    FINISHED_NO_FILL("finished-no-fill"),
    FINISHED_TIMEOUT("finished-timeout"),
    FINISHED_FAIL("finished-fail"),
    NOT_FINISHED_LOADING("not-finished-loading")
}
