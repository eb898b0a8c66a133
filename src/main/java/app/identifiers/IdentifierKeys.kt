/*
 * Exposes three markers that are looked up from MarkerRegistry by a fixed key on every property
 * read, so nothing is cached here.
 */
package app.identifiers

import app.logging.Marker
import app.logging.MarkerRegistry

object IdentifierKeys {
    val advertisingId: Marker
        get() = MarkerRegistry.getMarker("AdvertisingId")
    val analytics: Marker
        get() = MarkerRegistry.getMarker("Analytics")
    val environmentInfo: Marker
        get() = MarkerRegistry.getMarker("EnvironmentInfo")
}
