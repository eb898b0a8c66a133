package sdk.ads

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdLoader {

    /*
    * Check if loader is ready.
    *
    * Return true if ready, otherwise false.
    */
    fun isReady(): Boolean

    /*
    * Create banner or interstitial ad.
    *
    * 'placements' - map of placement IDs.
    * 'payload' - data to be sent to the ad server.
    * 'isIba' - indicates whether the ad is IBA.
    * 'serverUrl' - optional ads server address.
    *
    * Returns banner or interstitial ad.
    * */
    fun createAd(
        placements: Map<String, String>,
        payload: Map<String, Any>,
        isIba: Boolean,
        serverUrl: String?,
    ): FullscreenAd

    /**
     * Reports the underlying SDK version, separate from the adapter version.
     */
    fun getSdkVersion(): String

    /**
     * Reports this adapter's own version, independent of getSdkVersion.
     */
    fun getAdapterVersion(): String
}
