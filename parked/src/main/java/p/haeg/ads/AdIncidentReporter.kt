/*
 * Forwards ad verification outcomes and incident reports to two optional listeners. The
 * direct-mediation callback gets raw fields plus a millisecond timestamp, and the analysis
 * listener gets an AdAnalysisResult with an AdIncidentInfo. Methods that use both listeners notify
 * the direct callback first. Both listeners are mutable, and release drops them.
 */
package p.haeg.ads

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason
import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.listeners.AdIncidentInfo
import com.mibefen.sdk.engine.mediators.AHAnalyzeListener
import com.mibefen.sdk.engine.mediators.AdAnalysisResult

class AdIncidentReporter(
    var directMediationListener: DirectMediationCallback? = null,
    var analyzeListener: AHAnalyzeListener? = null
) {

    /**
     * The reason becomes the analysis result through toAnalysisResult(), but the analysis info
     * carries only the ad, format, unit id and network, with no reasons.
     */
    fun reportNotVerified(
        adObj: Any?,
        adFormat: AdFormat,
        reason: DirectMediationAdNotVerifyReason,
        adSdk: AdSdk,
        adunitId: String
    ) {
        directMediationListener?.onAdNotVerified(
            adObj,
            adFormat,
            reason,
            adSdk.id,
            adSdk.name,
            System.currentTimeMillis()
        )

        analyzeListener?.onAdAnalyzed(
            reason.toAnalysisResult(),
            buildIncidentInfo(adObj, adFormat, adunitId, adSdk)
        )
    }

    /**
     * The analysis listener always receives the fixed result AD_ANALYZED_ON_LOAD.
     */
    fun reportVerified(
        adObj: Any?,
        adFormat: AdFormat,
        adSdk: AdSdk,
        adunitId: String
    ) {
        directMediationListener?.onAdVerified(
            adObj,
            adFormat,
            adSdk.id,
            adSdk.name,
            System.currentTimeMillis()
        )

        analyzeListener?.onAdAnalyzed(
            AdAnalysisResult.AD_ANALYZED_ON_LOAD,
            buildIncidentInfo(adObj, adFormat, adunitId, adSdk)
        )
    }

    fun reportClicksThreshold(adNetworkParams: AdNetworkParams) {
        // This report has no direct-mediation side, so returning early skips building the info
        // entirely.
        analyzeListener ?: return
        analyzeListener?.onAdAnalyzed(
            AdAnalysisResult.CLICKS_THRESHOLD_WILL_EXECUTE,
            buildIncidentInfo(
                adNetworkParams.adObject,
                adNetworkParams.mediatorExtraData.adFormat,
                adNetworkParams.mediatorExtraData.adUnitId,
                adNetworkParams.mediatorExtraData.adNetworkSdk
            )
        )
    }

    /**
     * Same flow as reportClicksThreshold but with TIME_LIMIT_WILL_EXECUTE.
     */
    fun reportTimeLimit(adNetworkParams: AdNetworkParams) {
        analyzeListener ?: return
        analyzeListener?.onAdAnalyzed(
            AdAnalysisResult.TIME_LIMIT_WILL_EXECUTE,
            buildIncidentInfo(
                adNetworkParams.adObject,
                adNetworkParams.mediatorExtraData.adFormat,
                adNetworkParams.mediatorExtraData.adUnitId,
                adNetworkParams.mediatorExtraData.adNetworkSdk
            )
        )
    }

    fun reportIncident(
        adObj: Any?,
        adFormat: AdFormat,
        adSdk: AdSdk,
        creativeId: String?,
        adunitId: String,
        blockReasons: Set<AdBlockReason>,
        reportReasons: Set<AdBlockReason>,
        incidentGuid: String?,
        dateTime: String?,
        isBroken: Boolean,
        recordPhase: Boolean
    ) {
        // A null creative id reaches the direct callback as an empty string.
        directMediationListener?.onAdIncident(
            adObj,
            adFormat,
            adunitId,
            adSdk.id,
            adSdk.name,
            creativeId ?: "",
            blockReasons.toTypedArray(),
            reportReasons.toTypedArray(),
            System.currentTimeMillis()
        )

        // Only the analysis listener gets the full info with the broken flag, guid and date time.
        analyzeListener ?: return

        val incidentInfo = AdIncidentInfo(
            blockReasons.toTypedArray(),
            reportReasons.toTypedArray(),
            isBroken,
            incidentGuid,
            dateTime
        ).apply {
            view = adObj
            this.adFormat = adFormat
            this.unitId = adunitId
            this.adNetwork = adSdk
            this.creativeId = creativeId
        }

        // Block reasons take precedence, so with both sets non-empty only a block is reported.
        // recordPhase true gives BLOCKED_AFTER_AD_DISPLAY and false gives
        // BLOCKED_BEFORE_AD_DISPLAY. With both sets empty the analysis listener is not called.
        if (blockReasons.isNotEmpty()) {
            val result = if (recordPhase)
                AdAnalysisResult.BLOCKED_AFTER_AD_DISPLAY
            else
                AdAnalysisResult.BLOCKED_BEFORE_AD_DISPLAY

            analyzeListener?.onAdAnalyzed(result, incidentInfo)
        } else if (reportReasons.isNotEmpty()) {
            analyzeListener?.onAdAnalyzed(
                AdAnalysisResult.INCIDENT_REPORT,
                incidentInfo
            )
        }
    }

    /**
     * Reasons, creative id, guid and date keep the no-argument constructor's defaults.
     */
    private fun buildIncidentInfo(
        adObj: Any?,
        adFormat: AdFormat?,
        adunitId: String?,
        adSdk: AdSdk?
    ): AdIncidentInfo {
        return AdIncidentInfo().apply {
            this.view = adObj
            this.adFormat = adFormat
            this.unitId = adunitId
            this.adNetwork = adSdk
        }
    }

    /**
     * The direct callback is cleared before both references are nulled; later reports reach no
     * listener.
     */
    fun release() {
        directMediationListener?.clear()
        directMediationListener = null
        analyzeListener = null
    }
}
