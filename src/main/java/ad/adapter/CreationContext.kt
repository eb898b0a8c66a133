/*
 * Gathers what an adapter needs at creation into one of three immutable variants, chosen by the
 * publisher's ad unit spec. create reads the ad unit, the adapter's own config and the
 * selector-wide config, letting adapter values override selector defaults, turns the valuation
 * string into a ValuationMethod, and builds an RTB context from the adapter's payload. Every
 * variant carries the same common and rtb parts; Banner adds reload and refresh intervals and the
 * ad size.
 */
package ad.adapter

import ad.selection.AdUnitSpec
import adapter.filters.AdapterFilter
import ads.mediation.AdUnit2
import com.elvelin.inventory.api.adsize.AdSize
import com.elvelin.inventory.navidad.o7.config.AdAdapterType
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.sirius.api.ValuationMethod

/**
 * Sealed, so a when over its variants needs no else branch.
 */
sealed interface CreationContext {

    val common: AdapterCreationContext
    val rtb: RtbAdapterCreationContext
    
    data class Base(
        override val common: AdapterCreationContext,
        override val rtb: RtbAdapterCreationContext,
    ) : CreationContext

    data class Banner(
        override val common: AdapterCreationContext,
        override val rtb: RtbAdapterCreationContext,
        val bannerReloadIntervalSecs: Int,
        val bannerRefreshIntervalSecs: Int,
        val adSize: AdSize,
    ) : CreationContext

    data class Rewarded(
        override val common: AdapterCreationContext,
        override val rtb: RtbAdapterCreationContext,
    ) : CreationContext

    companion object CreationContextFactory {
        fun create(
            publisherAdConfig: AdUnitSpec,
            adAdapterConfig: NavidAdConfig.AdAdapterConfig,
            adSelectorConfig: NavidAdConfig.AdSelectorConfig,
            adapterFilters: List<AdapterFilter>,
        ): CreationContext {
            val adUnit: AdUnit2 = publisherAdConfig.adUnit
            val adProviderId: String = adAdapterConfig.adProviderId
            val sdkId: String = adAdapterConfig.sdkId
            val isIba: Boolean = adAdapterConfig.isIba
            // The adapter's timeout wins; the selector's value applies only when the adapter's is
            // null, e.g. null and 10 give 10.
            val adapterTimeoutSecs: Int =
                adAdapterConfig.adapterLoadTimeoutSecs ?: adSelectorConfig.adapterLoadTimeoutSecs
            val factoryImplementation: String = adAdapterConfig.factoryImplementation
            val adAdapterType: AdAdapterType? = adAdapterConfig.adAdapterType
            val placements: Map<String, String> = adAdapterConfig.placement

            val extras: Map<String, Any> = adAdapterConfig.extras

            val score: Double = adAdapterConfig.score
            val tailMediationAdjustmentFactor = adAdapterConfig.tailMediationAdjustmentFactor
            val adjustmentFactor = adAdapterConfig.adjustmentFactor
            val expectedCPM: Double? = adAdapterConfig.expectedCPM
            val valuationString: String? = adAdapterConfig.valuationMethod

            // Only the exact upper- or lower-case names map to a method; mixed case such as
            // "Precise", any other text and a missing value all give UNKNOWN.
            val valuationMethod: ValuationMethod = valuationString?.let { value ->
                when (value) {
                    "PROVIDED" -> ValuationMethod.PROVIDED
                    "PRECISE" -> ValuationMethod.PRECISE
                    "ESTIMATED" -> ValuationMethod.ESTIMATED
                    "provided" -> ValuationMethod.PROVIDED
                    "precise" -> ValuationMethod.PRECISE
                    "estimated" -> ValuationMethod.ESTIMATED
                    else -> ValuationMethod.UNKNOWN
                }
            } ?: ValuationMethod.UNKNOWN

            // The first eleven arguments are positional and must stay in the constructor's order;
            // adProviderId and sdkId are both strings, so swapping them would still compile.
            val adapterCreationContext = AdapterCreationContext(
                adUnit,
                adProviderId,
                sdkId,
                isIba,
                adapterTimeoutSecs,
                factoryImplementation,
                adAdapterType,
                adapterFilters,
                placements,
                extras,
                score,
                tailMediationAdjustmentFactor = tailMediationAdjustmentFactor,
                adjustmentFactor = adjustmentFactor,
                expectedCPM = expectedCPM,
                valuationMethod = valuationMethod,
            )

            // Data sharing is only ever switched on here: a false config leaves the payload's
            // existing flag unchanged, while priceTarget is always copied over.
            val rtbCreationContext = RtbAdapterCreationContext(adAdapterConfig.rtbPayload).apply {
                if (adAdapterConfig.isDataSharingAllowed) {
                    adapterPayload.isDataSharingAllowed = true
                }
                adapterPayload.priceTarget = adAdapterConfig.priceTarget
            }

            // The when has no else branch, so each AdUnitSpec subtype needs its own case; Base and
            // Rewarded take only the shared parts.
            return when (publisherAdConfig) {
                is AdUnitSpec.BaseSpec -> {
                    Base(
                        adapterCreationContext,
                        rtbCreationContext
                    )
                }

                is AdUnitSpec.BannerSpec -> {
                    val adSize = publisherAdConfig.adSize

                    // Both banner intervals follow the timeout rule: the adapter's value first,
                    // the selector default when it is null, e.g. null and 30 give 30.
                    val bannerReloadIntervalSecs: Int =
                        (adAdapterConfig.bannerReloadIntervalSecs
                            ?: adSelectorConfig.bannerReloadIntervalSecs)

                    val bannerRefreshIntervalSecs: Int =
                        (adAdapterConfig.bannerRefreshIntervalSecs
                            ?: adSelectorConfig.bannerRefreshIntervalSecs)

                    Banner(
                        adapterCreationContext,
                        rtbCreationContext,
                        bannerReloadIntervalSecs,
                        bannerRefreshIntervalSecs,
                        adSize,
                    )
                }

                is AdUnitSpec.RewardedSpec ->
                    Rewarded(
                        adapterCreationContext,
                        rtbCreationContext
                    )
            }
        }
    }
}
