/*
 * Declares the ad unit specifications: each spec carries an AdUnit2, and a banner spec also
 * carries the AdSize it requests.
 */
package ad.selection

import ads.mediation.AdUnit2
import com.elvelin.inventory.api.adsize.AdSize

sealed interface AdUnitSpec {

    val adUnit: AdUnit2

    data class BaseSpec(
        override val adUnit: AdUnit2
    ) : AdUnitSpec

    data class BannerSpec(
        override val adUnit: AdUnit2,
        val adSize: AdSize
    ) : AdUnitSpec

    data class RewardedSpec(
        override val adUnit: AdUnit2
    ) : AdUnitSpec
}
