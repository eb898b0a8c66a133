package app.networking

import android.content.Context
import app.config.ConsentStore
import app.device.AdvertisingInfoProvider
import app.device.SharedStateHolder
import app.logging.inventoryLogger
import connectivity.ConnectivityObserver
import hk.a_2
import json.AppKeyStore
import kotlinx.coroutines.runBlocking

class CommonQueryParamsProviderImpl constructor(
    private val context: Context,
    private val config: ConsentStore,
    private val environmentInfo: AdvertisingInfoProvider,
    private val connectivityObserver: ConnectivityObserver
) : CommonQueryParamsProvider {
    override fun generateParams(): Map<String, Any> {
        // Blocks the calling thread until the general config is read; a missing config gives null.
        val clientCountryCode = runBlocking { (config.getGeneral()?.clientCountryCode) }

        val params = buildMap<String, Any> {
            put("aK", AppKeyStore.getAppKey())
            put("aV", environmentInfo.getSessionId())
            put("lV", "3.2.4")

            val userId = SharedStateHolder.getState().value
            if (userId != null) {
                // Omitted entirely when no state value is set.
                put("u", userId)
            }
            put("aId", environmentInfo.getLocale())
            put("oV", environmentInfo.getDeviceInfo().osVersion)
            put("dM", environmentInfo.getDeviceInfo().model)
            if (clientCountryCode != null) {
                put("cCO", clientCountryCode)
            }
            // cCO is sent only when configured, while cCF always has a value and falls back to the
            // environment's country code.
            put("cCF", clientCountryCode ?: environmentInfo.getCountryCode())
            put("sdk", environmentInfo.getDeviceInfo().sdkVersion.toString())

        }

        a_2.a.inventoryLogger("config").log("Request parameters: $params")
        // On duplicate keys the right-hand map wins, so QueryParams entries override those built
        // above.
        return params + QueryParams.getParams()
    }
}
