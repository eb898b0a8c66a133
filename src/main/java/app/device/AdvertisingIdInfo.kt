/*
 * Advertising ID value plus whether the user limited ad tracking.
 */
package app.device

data class AdvertisingIdInfo(
    val id: String?,
    val isLimitAdTrackingEnabled: Boolean
)
