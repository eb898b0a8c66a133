package app.device

import com.elvelin.felis.core.info.AppBuildType

/**
 * Provides information about the app, the device and the advertising ID.
 */
interface AdvertisingInfoProvider {

    /**
     * Called with null when retrieval failed.
     */
    interface AdvertisingIdListener {
        fun onAdvertisingIdReady(info: AdvertisingIdInfo?)
    }

    val deviceInfo: DeviceInfo

    val platform2: String

    /**
     * Application's app ID
     */
    val appId: String

    /**
     * Application's version name
     */
    val versionName: String

    /**
     * Application's version (build) name
     */
    val buildName: String

    /**
     * Application's build type
     */
    val buildType: AppBuildType

    val timestampMillis: Long

    /**
     * Application's language
     */
    val locale: String

    val countryCode: String

    val sessionId: String

    /**
     * May suspend while a refresh is pending; can still return null.
     */
    suspend fun requireAdvertisingIdInfo(): AdvertisingIdInfo?

    /**
     * Returns the [AdvertisingIdInfo] if set (null otherwise), non-blocking operation.
     *
     * @return ad id info nullable
     */
    fun getCachedAdvertisingIdInfo(): AdvertisingIdInfo?

    suspend fun isAdTrackingLimited(): Boolean
}
