/*
 * Picks the per-SDK flow rule map for an ad format from the rule sources an AdFlowRules
 * implementation offers. getFlowRulesForFormat reads priorities from SdkSettingsHolder's feature
 * settings. getFlowRulesFormat chooses the set of candidate sources based on debug mode, a
 * forced-default setting and whether an A/B testing config is present. getFlowRulesByPriority then
 * sorts the candidates by priority and returns the first non-null map. The integration dashboard
 * source is paired with Int.MIN_VALUE, so it sorts ahead of the others unless another priority
 * also equals Int.MIN_VALUE.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.FeaturePriorityInfo

/**
 * Each rules method returns null when its source has no rules, which lets the next source in
 * priority order be tried.
 */
interface AdFlowRules<T> {

    fun reset()

    fun publisherFlowRules(adFormat: AdFormat): Map<AdSdk, T>?

    fun integrationDashboardFlowRules(adFormat: AdFormat): Map<AdSdk, T>?

    fun abTestingFlowRules(adFormat: AdFormat): Map<AdSdk, T>?

    fun developerFlowRules(adFormat: AdFormat): Map<AdSdk, T>?

    object AdFlowRulesUtil {

        fun <T> getFlowRulesForFormat(ic: AdFlowRules<T>, adFormat: AdFormat): Map<AdSdk, T>? {
            return getFlowRulesFormat(ic, SdkSettingsHolder.featureSettings().featurePriorityInfo(), adFormat)
        }

        fun <T> getFlowRulesFormat(
            ic: AdFlowRules<T>,
            featurePriorityInfo: FeaturePriorityInfo,
            adFormat: AdFormat
        ): Map<AdSdk, T>? {
            // Debug mode keeps the supplied priorities but never consults A/B testing rules.
            return if (MibeFenCore.instance.isDebugEnabled()) {
                getFlowRulesDefaultFormat(ic, featurePriorityInfo, adFormat)
            } else {
                if (SdkSettingsHolder.sdkConfig().isDefaultPriorityForced()) {
                    // A forced default replaces the configured priorities with a freshly
                    // constructed FeaturePriorityInfo.
                    getFlowRulesDefaultFormat(ic, FeaturePriorityInfo(), adFormat)
                } else {
                    // A/B testing rules join the candidates only when the config is non-null and
                    // its length is non-zero.
                    if (SdkSettingsHolder.sdkConfig().abTestingConfig() != null &&
                        SdkSettingsHolder.sdkConfig().abTestingConfig()?.length() != 0
                    ) {
                        getFlowRulesByPriority(
                            ic,
                            adFormat,
                            listOf(
                                Int.MIN_VALUE to ic::integrationDashboardFlowRules,
                                featurePriorityInfo.byCode to ic::developerFlowRules,
                                featurePriorityInfo.byPui to ic::publisherFlowRules,
                                featurePriorityInfo.byABTesting to ic::abTestingFlowRules
                            )
                        )
                    } else {
                        getFlowRulesDefaultFormat(ic, featurePriorityInfo, adFormat)
                    }
                }
            }
        }

        fun <T> getFlowRulesDefaultFormat(
            ic: AdFlowRules<T>,
            featurePriorityInfo: FeaturePriorityInfo,
            adFormat: AdFormat
        ): Map<AdSdk, T>? {
            return getFlowRulesByPriority(
                ic,
                adFormat,
                listOf(
                    Int.MIN_VALUE to ic::integrationDashboardFlowRules,
                    featurePriorityInfo.byCode to ic::developerFlowRules,
                    featurePriorityInfo.byPui to ic::publisherFlowRules
                )
            )
        }

        // Sources are tried in ascending priority order; the first one that returns rules wins.
        fun <T> getFlowRulesByPriority(
            ic: AdFlowRules<T>,
            adFormat: AdFormat,
            flowRules: List<Pair<Int, (AdFormat) -> Map<AdSdk, T>?>>
        ): Map<AdSdk, T>? {
            // sortedBy is stable, so equal priorities keep list order. For example, byCode=2 and
            // byPui=1 give the order dashboard, publisher, developer.
            for ((_, flowRule) in flowRules.sortedBy { it.first }) {
                val rules = flowRule(adFormat)
                if (rules != null) {
                    return rules
                }
            }
            // Reached when every source returns null or the list is empty.
            return null
        }
    }

}
