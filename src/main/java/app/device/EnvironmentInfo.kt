package app.device

/**
 * Adds the app language and the first-launch flag to AdvertisingInfoProvider.
 */
interface EnvironmentInfo :
    AdvertisingInfoProvider {
    val appLanguage: String

    suspend fun isFirstLaunch(): Boolean
}
