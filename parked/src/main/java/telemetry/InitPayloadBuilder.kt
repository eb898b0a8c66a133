/*
 * Produces a serialized init-event payload string, and building may suspend.
 */
package telemetry

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface InitPayloadBuilder {

    suspend fun build(): String
}
