/*
 * Handles native ads for mediation. Construction marks the NATIVE format as successfully
 * initialised in AdapterRegistry. The attach, detach, startVerification and processAd overrides do
 * nothing, and verifyAd always returns DO_NOT_WAIT. analyzeAd returns at once when analyze yields
 * a result. Otherwise it queues analyzeNativeAd on ClassLookup.execute, which builds an AdListener
 * from analysisParameters and passes it to createAdNetworkParams before calling the interface's
 * default processAd.
 */
package p.haeg.ads

import com.mibefen.sdk.adapter.AdQualityListener
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.mediators.AHAnalyzeListener
import com.mibefen.sdk.engine.mediators.AdAnalysisParameters
import com.mibefen.sdk.engine.mediators.AdAnalysisResult
import ti.q0_2

open class NativeAdAdapter<T>(
    override var mediationParams: MediationParams?
) : AdLifecycle<T>, AdAnalyzer, AdVerifier {

    override var adListener: AdNetworkListener? = null

    /**
     * Returns the network wrapper associated with the implementing class.
     */
    override var networkWrapper: AdNetworkRequest? = null
    override var cacheHolder: CachedHolder? = null
    override var analysisParameters: AdAnalysisParameters? = null


    override var adObject: NativeAdHolder<T>? = null

    override var adContext: q0_2 = AppScopes.main.scope()
    override val adFormatInfo = EventBus(adContext)
    override var adContextInfo: AdContext? = AdContext()

    init {
        AdapterRegistry.instance.adFormatStates[AdFormat.NATIVE] = InitState.SUCCESS_INIT
    }

    override fun onAdAttached(adObject: Any, adFormat: AdFormat) {

    }

    override fun onAdDetached(adObject: Any, adFormat: AdFormat) {

    }

    override fun startVerification(
        adObject: Any,
        adContent: String?,
        adNetworkSdk: AdSdk,
        mediationUnitId: String?,
        adNetworkUnitId: String?,
        mediationCid: String?,
        adNetworkCid: String?,
        customData: Map<String, Any?>?,
        adQualityListener: AdQualityListener?
    ) {

    }

    override fun processAd(ad: Any) {
    }



    /**
     * Analyzes an ad based on the provided data.
     *
     * @param data The analysis parameters for the ad.
     * @param analysisListener The AHAnalyzeListener for handling the analysis result.
     * @return Returns the result of the ad analysis.
     */
    override fun analyzeAd(
        data: AdAnalysisParameters,
        analysisListener: AHAnalyzeListener?
    ): AdAnalysisResult? {
        runAnalysis(data, analysisListener)
        var result = analyze(data)

        // A non-null result from analyze ends the call here: the listener is told, and no native
        // analysis is queued.
        if (result != null) {
            analysisListener?.onAdAnalyzed(result, AdInfoMapper.map(data))
            return result
        }
        // The block reads analysisParameters when it runs, not when analyzeAd was called, and
        // casts its adObject to T without a runtime check.
        ClassLookup.execute {
            val adContext = analysisParameters
            analyzeNativeAd(adContext?.adObject as T?)
        }


        // When the ad object is invalid, the listener gets INVALID_AD_OBJECT and that value is
        // returned. Otherwise evaluateAd runs and the caller gets null, with no listener call on
        // this path.
        result = if (isInvalidAdObject()) {
            val res = AdAnalysisResult.INVALID_AD_OBJECT
            analysisListener?.onAdAnalyzed(res, AdInfoMapper.map(data))
            AdLogger.log("Native Ad", data)
            res
        } else {
            evaluateAd()
            null
        }
        return result
    }

    open fun analyzeNativeAd(ad: T?) {
        analysisParameters?.let {

            // Falls back to AdSdk.NONE when no mediation params are set; below, the network cid is
            // preferred over the mediation cid when both exist.
            val sdk = mediationParams?.adSdk ?: AdSdk.NONE
            val adInfo = AdListener(sdk, it.adObject, AdFormat.NATIVE, it.adNetworkUnitId)

            adInfo.setCid(it.adNetworkCid ?: it.mediationCid)
            adInfo.setBidResponse(it.bidResponse)
            adInfo.setExtraData(it.extraData, it.adFormat)
            adInfo.setAdUnitId(it.adNetworkUnitId)
            adInfo.setAdNetworkSdk(it.adNetworkSdk)
            createAdNetworkParams(it.adObject, adInfo)
        }
        // Hands the ad to the interface's default handling, not to the empty override above.
        super<AdLifecycle>.processAd(ad as Any)
    }

    override fun verifyAd(
        adObject: Any,
        adContent: String?,
        adNetworkSdk: AdSdk,
        mediationUnitId: String?,
        adNetworkUnitId: String?,
        mediationCid: String?,
        adNetworkCid: String?,
        extraData: Map<String, Any>?,
        mediationEvent: MediationEvent
    ): VerificationStatus {
        return VerificationStatus.DO_NOT_WAIT
    }

}
