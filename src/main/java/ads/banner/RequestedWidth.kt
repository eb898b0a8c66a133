package ads.banner

import ad.adapter.CreationContext
import com.elvelin.inventory.api.adsize.AdSize

/** The width the host asked for in an adaptive banner size, or null when none was given. */
fun BannerAdAdapter.requestedWidthDp(): Int? =
    when (val adSize = (dataCollector as? CreationContext.Banner)?.adSize) {
        is AdSize.InlineAdaptive -> adSize.widthDp
        is AdSize.AnchoredAdaptive -> adSize.widthDp
        else -> null
    }
