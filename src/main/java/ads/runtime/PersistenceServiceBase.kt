/*
 * Keeps the values that initialize receives and answers the user's country code from them.
 */
package ads.runtime

import android.content.Context
import app.device.AdvertisingInfoProvider
import consent.ConsentStore

class PersistenceServiceBase : PersistenceService {
    protected lateinit var context: Context
    private lateinit var felisConfig: ConsentStore
    private lateinit var environmentInfo: AdvertisingInfoProvider

    override fun initialize(context: Context, felisConfig: ConsentStore, environmentInfo: AdvertisingInfoProvider) {
        this.context = context
        this.felisConfig = felisConfig
        this.environmentInfo = environmentInfo
    }

    override suspend fun getUserCountryCode(): String {
        // Uses the loaded config's clientCountryCode and falls back to environmentInfo.countryCode
        // when the config or its code is null; calling this before initialize throws
        // UninitializedPropertyAccessException.
        return felisConfig.loadConfig()
            ?.clientCountryCode
            ?: environmentInfo.countryCode
    }
}
