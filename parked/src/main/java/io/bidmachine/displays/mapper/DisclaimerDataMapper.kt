/*
 * Turns a native ad asset's disclaimer into a DisclaimerInfo holding its text and its percent
 * passed through toRatio(100f), or null when there is none.
 */
package io.bidmachine.displays.mapper

import com.explorestack.protobuf.adcom.Ad
import io.bidmachine.internal.DisclaimerInfo
import io.bidmachine.util.toRatio

internal class DisclaimerDataMapper {

    fun map(
        asset: Ad.Display.Native.Asset
    ): DisclaimerInfo? {
        // runCatching makes any exception thrown while reading the disclaimer or converting its
        // percent come back as null instead of propagating.
        return runCatching {
            if (asset.hasDisclaimer()) {
                val disclaimer = asset.disclaimer
                DisclaimerInfo(
                    disclaimer.text,
                    disclaimer.percent.toRatio(100f)
                )
            } else {
                null
            }
        }.getOrNull()
    }

}
