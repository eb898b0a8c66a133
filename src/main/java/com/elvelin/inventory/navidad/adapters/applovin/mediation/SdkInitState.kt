/*
 * Lists the states of AppLovin mediation SDK initialization; ConfigState carries the SDK key,
 * context, IBA flag, network name and services that initializeMediation receives.
 */
package com.elvelin.inventory.navidad.adapters.applovin.mediation

import android.content.Context
import app.ads2.AppService

internal sealed class SdkInitState {
    object IdleState : SdkInitState()
    data class Error(val message: String) : SdkInitState()
    class ConfigState(val sdkKey: String, val context: Context, val isIba: Boolean, val adNetworkName: String,
                      val appServices: AppService) : SdkInitState() {
        /**
         * Both getters read the development mode service each time they are accessed instead of
         * storing a value.
         */
        val isIbaEnabled: Boolean
            get() = appServices.developmentModeService.isTestAds

        val isSdkEnabled: Boolean
            get() = appServices.developmentModeService.isDebugMode
    }
}
