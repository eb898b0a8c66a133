/*
 * Derives the requested banner width in dp from the adapter's state, giving a width only for
 * anchored or inline adaptive sizes.
 */
package adbanner

import androidx.annotation.RestrictTo

import ads.adapter.AdapterContext

import com.elvelin.inventory.api.ads.AdSize

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun BannerAd2.getRequestedWidthDp(): Int? =
    when (val adContext = state as? AdapterContext.BannerContext) {
        is AdapterContext.BannerContext -> when (val adSize = adContext.adSize) {
            is AdSize.AnchoredAdaptive -> adSize.widthDp
            is AdSize.InlineAdaptive ->
                adSize.widthDp

            AdSize.Standard, null -> null
        }

        else -> null
    }
