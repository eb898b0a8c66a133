/*
 * Declares one-time setup with a context, consent store and advertising info, followed by a
 * suspending country-code lookup.
 */
package ads.runtime

import android.content.Context
import app.device.AdvertisingInfoProvider
import consent.ConsentStore

interface PersistenceService {
    fun initialize(context: Context, felisConfig: ConsentStore, environmentInfo: AdvertisingInfoProvider)

    suspend fun getUserCountryCode(): String
}
