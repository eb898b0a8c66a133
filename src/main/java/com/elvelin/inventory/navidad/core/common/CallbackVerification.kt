package com.elvelin.inventory.navidad.core.common

import android.content.Context
import androidx.core.content.edit
import ads.mediation.AdUnit2
import adformat.siriusLogger
import navidad.runtime.NavidadRuntime

/**
 * Holds per-network test flags for checking that an ad SDK fired its callbacks, and records a pass
 * in private shared preferences. recordVerification writes only when testVerifySdk is on and every
 * enabled check sees its event.
 */
data class CallbackVerification(
    var testVerifySdk: Boolean = false,
    var testVerifySdkLoaded: Boolean = true,
    var testVerifySdkShown: Boolean = true,

    /**
     * isShown
     */
    var testVerifySdkShownCallback: Boolean = true,
    var testVerifySdkClicked: Boolean = true,
    var testVerifySdkDismissed: Boolean = true,
    var adNetworkName: String,
    var adUnit: AdUnit2?,
) {
    /** Turned off by the external banner adapter for networks it keeps out of IBA filtering. */
    var ibaFiltering: Boolean = true

    fun recordVerification(isLoaded: Boolean, isCalledShown: Boolean, isShown: Boolean, isClicked: Boolean, isDismissed: Boolean) {
        if (!testVerifySdk) return

        // Each enabled flag requires its event, and a disabled flag ignores it. For example, with
        // testVerifySdkClicked false, an ad that was never clicked can still pass.
        if (testVerifySdkLoaded && !isLoaded) return
        if (testVerifySdkShown && !isCalledShown) return
        if (testVerifySdkShownCallback && !isShown) return
        if (testVerifySdkClicked && !isClicked) return
        if (testVerifySdkDismissed && !isDismissed) return

        // With a null adUnit or unitId, the template below puts "null" in the key.
        val unitId = adUnit?.unitId?.lowercase()
        val pref = NavidadRuntime.appContext.getSharedPreferences(
            "navidad_debug",
            Context.MODE_PRIVATE
        )

        siriusLogger.debug("TEST BEHAVIOUR: SDK verified for $adNetworkName $unitId")
        pref.edit {
            // The key joins the lowercased unit id and network name, so each unit and network pair
            // is stored once.
            putBoolean("o7debug_sdk_filter_mode_${unitId}_${adNetworkName.lowercase()}", true)
        }
    }
}
