package testads

import com.elvelin.inventory.navidad.core.common.GoogleBiddingRequestCache

internal class TestAdsSettingsImpl : TestAdsSettings {

    private var testAds = false
    private var debugMode = false

    override var isTestAds: Boolean
        get() = testAds
        set(config) {
            testAds = config
            // Every assignment also sets GoogleBiddingRequestCache.isTestAds to the new
            // value, even when the value is unchanged.
            GoogleBiddingRequestCache.isTestAds = config
        }

    override var isDebugMode: Boolean
        get() = debugMode
        set(debug) {
            debugMode = debug
        }
}
