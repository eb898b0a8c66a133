/*
 * Models SDK setup as either Default or Configured, where Configured exposes its key and activity
 * and reads consent and ad enablement from the development mode service on every call rather than
 * storing them.
 */
package ads.sdk

import android.app.Activity

import app.service2.AppService

sealed class SdkSetup {
    class Configured(
        private val sdkKey: String,
        private val activity: Activity,
        private val isIba: Boolean,
        private val adNetworkName: String,
        private val appServices: AppService,
    ) : SdkSetup() {
        fun getActivity(): Activity = activity

        fun getSdkKey(): String = sdkKey

        fun isConsentGranted(): Boolean {
            return appServices.getDevelopmentModeService().isConsentGranted()
        }

        fun isAdsEnabled(): Boolean {
            return appServices.getDevelopmentModeService().isAdsEnabled()
        }
    }

    object Default : SdkSetup()
}
