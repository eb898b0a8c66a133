/*
 * Named accessors that each call MarkerRegistry.getMarker with a fixed name: AdvertisingId,
 * Analytics or EnvironmentInfo.
 */
package app.keys

import androidx.annotation.RestrictTo
import app.logging.MarkerRegistry

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object KeyRegistry {
    fun advertisingIdKey() = MarkerRegistry.getMarker("AdvertisingId")
    fun analyticsKey() = MarkerRegistry.getMarker("Analytics")
    fun environmentInfoKey() = MarkerRegistry.getMarker("EnvironmentInfo")
}
