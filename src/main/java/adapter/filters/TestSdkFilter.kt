/*
 * Filters an adapter when a debug preference, keyed by its lowercased ad unit and provider
 * network, is true.
 */
package adapter.filters

import adapter.filter.AdapterFilterContext
import android.content.Context
import android.content.SharedPreferences
import com.elvelin.inventory.navidad.core.common.AdapterFilterType
import felis.support.getBooleanSafe
import navidad.runtime.NavidadRuntime

open class TestSdkFilter : AdapterFilter {

    /**
     * Needs NavidadRuntime.appContext to be available at construction and reads the private
     * navidad_debug preference file.
     */
    private val preferences: SharedPreferences = NavidadRuntime.appContext
        .getSharedPreferences("navidad_debug", Context.MODE_PRIVATE)

    override val filter = AdapterFilterType.TEST_SDK_FILTER

    override val reason = "test-sdk-verified"

    override fun shouldFilter(adapterFilterContext: AdapterFilterContext): Boolean {

        val adUnitLower = adapterFilterContext.adUnit.lowercase()
        val networkLower = adapterFilterContext.providerNetwork.lowercase()
        // Ad unit "Main" and network "Net" give the key o7debug_sdk_filter_mode_main_net.
        val keyEnable = "o7debug_sdk_filter_mode_${adUnitLower}_${networkLower}"
        val isEnabled = preferences.getBooleanSafe(
            keyEnable, false
        )
        return isEnabled
    }
}
