/*
 * Describes what is requested for an ad unit: every format carries an AdUnit2, and the banner
 * variant also carries an AdSize. The toString overrides print short labels such as
 * Banner(adUnit=..., adSize=...).
 */
package ads.selection

import androidx.annotation.RestrictTo
import com.elvelin.inventory.api.ads.AdSize
import adunit.AdUnit2

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdFormat {
    val adUnit: AdUnit2

    data class RewardedFormat(override val adUnit: AdUnit2) : AdFormat {
        override fun toString(): String = "Rewarded(adUnit=$adUnit)"
    }

    data class BaseFormat(override val adUnit: AdUnit2) : AdFormat {
        override fun toString(): String = "Base(adUnit=$adUnit)"
    }

    data class BannerFormat(override val adUnit: AdUnit2, val adSize: AdSize) : AdFormat {
        override fun toString(): String = "Banner(adUnit=$adUnit, adSize=$adSize)"
    }
}
