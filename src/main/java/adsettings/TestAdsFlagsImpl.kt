/*
 * Holds the enabled and test-ad flags in memory, both starting false; setting the test-ad flag
 * also writes the shared GoogleBiddingRequestCache.isTestAds, while setEnabled changes only the
 * local field.
 */
package adsettings

import androidx.annotation.RestrictTo

import com.elvelin.inventory.navidad.core.common.GoogleBiddingRequestCache

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class TestAdsFlagsImpl : TestAdsFlags {
    private var testAds: Boolean = false
    private var enabled: Boolean = false

    override fun isEnabled(): Boolean = enabled
    override fun isTestAds(): Boolean = testAds
    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
    override fun setTestAds(testAds: Boolean) {
        this.testAds = testAds
        // Keeps GoogleBiddingRequestCache's test state in step with the test-ad flag.
        GoogleBiddingRequestCache.isTestAds = testAds
    }
}
