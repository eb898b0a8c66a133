/*
 * Turns an optional error message into a serialized failure-event payload string.
 */
package telemetry

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface FailurePayloadBuilder {

    fun build(errorMessage: String?, detailedDataEnabled: Boolean): String
}
