/*
 * Gives the requested banner width in dp for adaptive sizes in the banner creation context, or
 * null otherwise.
 */
package ads.banner

import ad.adapter.CreationContext
import com.elvelin.inventory.api.adsize.AdSize

fun BannerAdAdapter.requestedWidthDp() : Int? =
    when (val size = (this.dataCollector as? CreationContext.Banner)?.adSize) {
        AdSize.Standard, null -> null
        is AdSize.AnchoredAdaptive -> size.widthDp
        is AdSize.InlineAdaptive -> size.widthDp
}
