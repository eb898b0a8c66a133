/*
 * Builds the common query parameters from the consent config, the advertising and device info and
 * the shared user id, logs them, and then merges in the static QueryParams map, whose entries win
 * on a duplicate key.
 */
package app.networking

import android.content.Context
import consent.ConsentStore
import app.device.AdvertisingInfoProvider
import app.device.SharedStateHolder
import app.logging.inventoryLogger
import connectivity.ConnectivityObserver
import json.AppKeyStore
import kotlinx.coroutines.runBlocking
import timber.log.Timber

class CommonQueryParamsProviderImpl constructor(
    private val context: Context,
    private val config: ConsentStore,
    private val environmentInfo: AdvertisingInfoProvider,
    private val connectivityObserver: ConnectivityObserver
) : CommonQueryParamsProvider {
    override fun generateParams(): Map<String, Any> {
        // runBlocking blocks the calling thread until the config loads; a null config yields a
        // null country code.
        val clientCountryCode = runBlocking { (config.loadConfig()?.clientCountryCode) }

        val params = buildMap<String, Any> {
            put("aK", AppKeyStore.appKey)
            put("aV", environmentInfo.sessionId)
            put("lV", "3.2.4")

            val userId = SharedStateHolder.state.value
            if (userId != null) {
                put("u", userId)
            }
            put("aId", environmentInfo.locale)
            put("oV", environmentInfo.deviceInfo.osVersion)
            put("dM", environmentInfo.deviceInfo.model)
            if (clientCountryCode != null) {
                put("cCO", clientCountryCode)
            }
            // Prefers the config country, so with no config cCF falls back to the device country
            // while cCO is left out.
            put("cCF", clientCountryCode ?: environmentInfo.countryCode)
            put("sdk", environmentInfo.deviceInfo.sdkInt.toString())

        }

        Timber.inventoryLogger("config").log("Request parameters: $params")
        return params + QueryParams.getParams()
    }
}
