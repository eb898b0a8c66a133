/*
 * Builds the creation context for one adapter from a publisher ad format, an adapter config and a
 * selector config. create() reads the adapter config and falls back to selector defaults for the
 * timeout and banner intervals. It also maps the valuation string to an enum, then assembles a
 * common part and an RTB part that every variant shares. The subtype of the ad format decides
 * which of the three variants is returned, and only Banner carries extra fields.
 */
package ads.adapter

import androidx.annotation.RestrictTo
import com.elvelin.inventory.api.ads.AdSize
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig.AdConfigBase
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig.AdapterConfig
import com.elvelin.sirius.api.ValuationMethod
import ads.selection.AdFormat
import norbedex.AdapterFilter

/**
 * Every variant carries the same common and RTB parts, and callers branch on the subtype to reach
 * data for a specific format.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
sealed interface AdapterContext {
    val common: CommonAdapterCreationContext
    val rtb: RtbAdapterCreationContext

    /**
     * The interval fields are private and read through the getters. Both are Int, so swapping the
     * two constructor arguments would still compile but would mix up the values.
     */
    data class Banner(
        override val common: CommonAdapterCreationContext,
        override val rtb: RtbAdapterCreationContext,
        private val bannerReloadIntervalSecs: Int,
        private val bannerRefreshIntervalSecs: Int,
        val adSize: AdSize,
    ) : AdapterContext {
        fun getRefreshIntervalSecs(): Int = bannerRefreshIntervalSecs

        fun getReloadIntervalSecs(): Int = bannerReloadIntervalSecs
    }

    data class Rewarded(
        override val common: CommonAdapterCreationContext,
        override val rtb: RtbAdapterCreationContext,
    ) : AdapterContext

    data class Base(
        override val common: CommonAdapterCreationContext,
        override val rtb: RtbAdapterCreationContext,
    ) : AdapterContext

    companion object AdapterContextFactory {
        fun create(
            publisherAdConfig: AdFormat,
            adAdapterConfig: AdapterConfig,
            adSelectorConfig: AdConfigBase,
            norbeDex: List<AdapterFilter>,
        ): AdapterContext {
            // Each value below is passed positionally to CommonAdapterCreationContext, so the
            // order of the argument list, not these local names, decides which field receives it.
            val adUnit = publisherAdConfig.getAdUnit()
            val bidMessageId = adAdapterConfig.providerId
            val user = adAdapterConfig.networkName
            val timeoutSec = adAdapterConfig.isEnabled
            // The adapter's own timeoutSecs wins, and the selector config value is used only when
            // it is null.
            val timeoutMs = adAdapterConfig.timeoutSecs ?: adSelectorConfig.timeoutSecs
            val jsonObject = adAdapterConfig.placementId
            val score = adAdapterConfig.adapterType
            val networkIdByCountryJson = adAdapterConfig.stringParams
            val networkIdForAdFormat = adAdapterConfig.objectParams
            val adProviderPlacementJson = adAdapterConfig.weight
            val eligibilityInclusiveJson = adAdapterConfig.floorPrice
            val eligibilityInclusive = adAdapterConfig.expectedCpm
            val eligibilityExclusive = adAdapterConfig.score
            val valuationMethodString = adAdapterConfig.valuationMethod
            // Only the all-upper or all-lower spellings match, so any other value, such as
            // "Provided", becomes UNKNOWN.
            val valuationMethod = when (valuationMethodString) {
                "PROVIDED", "provided" -> ValuationMethod.PROVIDED
                "PRECISE", "precise" -> ValuationMethod.PRECISE
                "ESTIMATED", "estimated" -> ValuationMethod.ESTIMATED
                else -> ValuationMethod.UNKNOWN
            }

            // Create common context
            val commonContext = CommonAdapterCreationContext(
                adUnit,
                bidMessageId,
                user,
                timeoutSec,
                timeoutMs,
                jsonObject,
                score,
                norbeDex,
                networkIdByCountryJson,
                networkIdForAdFormat,
                adProviderPlacementJson,
                eligibilityInclusiveJson,
                eligibilityInclusive,
                eligibilityExclusive,
                valuationMethod,
            )

            // Create RTB context
            val rtbBaseContext = adAdapterConfig.rtbPayload

            // The RTB part wraps the config's payload, and the two setters below act on its
            // adapterPayload.
            val rtbContext = RtbAdapterCreationContext(rtbBaseContext)
            // Data sharing is only ever switched on here, so when the config disallows it the
            // payload keeps whatever value it already had.
            if (adAdapterConfig.isDataSharingAllowed) {
                rtbContext.adapterPayload.setDataSharingAllowed(true)
            }
            // The price target is copied on every call, whatever the data sharing setting.
            rtbContext.adapterPayload.setPriceTarget(adAdapterConfig.priceTarget)

            // Create the appropriate context based on ad format type
            return when (publisherAdConfig) {
                is AdFormat.BaseFormat -> Base(commonContext, rtbContext)

                is AdFormat.BannerFormat -> {
                    val adSize = publisherAdConfig.adSize
                    // Each interval prefers the adapter config and falls back to the selector
                    // config. For example, adapter null and selector 30 gives 30, while adapter 10
                    // gives 10.
                    val reloadInterval = adAdapterConfig.bannerReloadIntervalSecs ?: adSelectorConfig.bannerReloadIntervalSecs
                    val refreshInterval = adAdapterConfig.bannerRefreshIntervalSecs ?: adSelectorConfig.bannerRefreshIntervalSecs
                    Banner(
                        commonContext,
                        rtbContext,
                        reloadInterval,
                        refreshInterval,
                        adSize,
                    )
                }

                is AdFormat.RewardedFormat -> Rewarded(commonContext, rtbContext)
            }
        }
    }
}
