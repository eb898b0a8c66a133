package adsettings

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface TestAdsFlags {
    /**
     * Reports the enabled config, which TestAdsFlagsImpl starts as false.
     */
    fun isEnabled(): Boolean
    /**
     * Should use a test ad?
     */
    fun isTestAds(): Boolean
    /**
     * Sets a enabled/disabled config.
     */
    fun setEnabled(enabled: Boolean)
    /**
     * Sets a real/test ad config.
     */
    fun setTestAds(testAds: Boolean)
}
