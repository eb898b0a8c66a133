/*
 * Builds the ad object for a mediated ad, choosing first by format and then by mediator SDK.
 * loadForFormat sends banner, interstitial, rewarded and rewarded-interstitial requests to
 * per-format methods. GAM paths build a BannerRequest from the registry's GAM config and run it
 * through GamAdLoader. MAX and AdMob paths first check that the adapter name matches a configured
 * one, then wrap a local loader. Unsupported combinations end in a success holding null rather
 * than a failure, and nativeAd follows the same pattern but builds its own network params.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.adnetworks.inappbidding.InAppBidding
import com.mibefen.sdk.engine.features.uan.UANResult
import java.lang.ref.WeakReference

internal object MediationAdFactory {

    fun ignoreFormat(format: AdFormat) {
    }

    /**
     * Formats without a branch, NATIVE among them, return success(null) at once and never touch
     * the params; nativeAd handles native ads separately.
     */
    fun loadForFormat(adFormat: AdFormat, adNetworkParams: AdNetworkParams): UANResult<AdNetworkAdObject?> {
        val mediatorExtraData = adNetworkParams.mediatorExtraData
        val result = when (adFormat) {
            AdFormat.BANNER -> bannerAd(mediatorExtraData.mediatorSdk, adNetworkParams)
            AdFormat.INTERSTITIAL -> interstitialAd(mediatorExtraData.mediatorSdk, adNetworkParams)
            AdFormat.REWARDED -> rewardedAd(mediatorExtraData.mediatorSdk, adNetworkParams)
            AdFormat.REWARDED_INTERSTITIAL -> rewardedInterstitialAd(mediatorExtraData.mediatorSdk, adNetworkParams)
            else -> return UANResult.successOf(null)
        }
        // For a verified ad object, the network SDK it reports is written into its params'
        // mediator data; bannerAd's MAX branch reads this field to choose the Amazon object.
        result.getVerifiedOrNull()?.let { adObject ->
            adObject.adNetworkParams.mediatorExtraData.networkSdk = adObject.adSdk
        }
        // A loader failure is returned unchanged.
        return result
    }

    /**
     * GAM maps its load result to an ad object, while MAX and AdMob share AdMobInterstitialLoader
     * once the adapter check passes.
     */
    fun interstitialAd(adSdk: AdSdk, adNetworkParams: AdNetworkParams): UANResult<AdNetworkAdObject?> = when (adSdk) {
        AdSdk.GAM -> {
            val adData = buildBannerRequest(AdObjectType.GAM_INTERSTITIAL_JSON, adNetworkParams)
            // A null load result stays null after mapping, still inside the result.
            GamAdLoader(adNetworkParams).load(adData).map { adLoadResult ->
                adLoadResult?.toAdObject(adNetworkParams)
            }
        }

        AdSdk.MAX -> {
            // The adapter check looks up config by the mediator SDK, so MAX and AdMob can match
            // different adapter names.
            if (isAdapterPresent(adNetworkParams.adapterName, adSdk, AdFormat.INTERSTITIAL)) {
                UANResult.successOf(AdMobInterstitialLoader().load(adNetworkParams))
            } else {
                UANResult.successOf(null)
            }
        }

        AdSdk.ADMOB -> {
            if (isAdapterPresent(adNetworkParams.adapterName, adSdk, AdFormat.INTERSTITIAL)) {
                UANResult.successOf(AdMobInterstitialLoader().load(adNetworkParams))
            } else {
                UANResult.successOf(null)
            }
        }

        else -> {
            ignoreFormat(AdFormat.INTERSTITIAL)
            UANResult.successOf(null)
        }
    }

    /**
     * MAX and AdMob both wrap PrebidRewardedLoader and differ only in the set of VAST object types
     * they pass.
     */
    fun rewardedAd(adSdk: AdSdk, adNetworkParams: AdNetworkParams): UANResult<AdNetworkAdObject?> = when (adSdk) {
        AdSdk.GAM -> {
            val adData = buildBannerRequest(AdObjectType.GAM_REWARDED_JSON, adNetworkParams)
            GamAdLoader(adNetworkParams).load(adData).map { adLoadResult ->
                adLoadResult?.toAdObject(adNetworkParams)
            }
        }

        AdSdk.MAX -> {
            if (isAdapterPresent(adNetworkParams.adapterName, adSdk, AdFormat.REWARDED)) {
                UANResult.successOf(
                    PrebidRewardedLoader(
                        adNetworkParams = adNetworkParams,
                        vastRefs = PrebidVastRefs(
                            webViewMraid = AdObjectType.PREBID_MAX_REWARDED_VAST_WEBVIEW,
                            webViewDialog = AdObjectType.PREBID_MAX_REWARDED_VAST_DIALOG,
                            exoPlayer = AdObjectType.PREBID_MAX_REWARDED_VAST_EXOPLAYER,
                        ),
                    )
                )
            } else {
                UANResult.successOf(null)
            }
        }

        AdSdk.ADMOB -> {
            if (isAdapterPresent(adNetworkParams.adapterName, adSdk, AdFormat.REWARDED)) {
                UANResult.successOf(
                    PrebidRewardedLoader(
                        adNetworkParams = adNetworkParams,
                        vastRefs = PrebidVastRefs(
                            webViewMraid = AdObjectType.PREBID_ADMOB_REWARDED_VAST_WEBVIEW,
                            webViewDialog = AdObjectType.PREBID_ADMOB_REWARDED_VAST_DIALOG,
                            exoPlayer = AdObjectType.PREBID_ADMOB_REWARDED_VAST_EXOPLAYER,
                        ),
                    )
                )
            } else {
                UANResult.successOf(null)
            }
        }

        else -> {
            ignoreFormat(AdFormat.REWARDED)
            UANResult.successOf(null)
        }
    }

    /**
     * Only GAM is supported; every other mediator gets success(null).
     */
    fun rewardedInterstitialAd(adSdk: AdSdk, adNetworkParams: AdNetworkParams): UANResult<AdNetworkAdObject?> =
        when (adSdk) {
            AdSdk.GAM -> {
                val adData =
                    buildBannerRequest(AdObjectType.GAM_REWARDED_INTERSTITIAL_JSON, adNetworkParams)
                GamAdLoader(adNetworkParams).load(adData).map { adLoadResult ->
                    adLoadResult?.toAdObject(adNetworkParams)
                }
            }

            else -> {
                ignoreFormat(AdFormat.REWARDED_INTERSTITIAL)
                UANResult.successOf(null)
            }
        }

    fun bannerAd(adSdk: AdSdk, adNetworkParams: AdNetworkParams): UANResult<AdNetworkAdObject?> {
        return when (adSdk) {
            AdSdk.GAM -> {
                // This one request is passed to all three loaders below.
                val adData = buildBannerRequest(AdObjectType.GAM_BANNER_JSON, adNetworkParams)

                // The first loader that yields an ad object wins; a failure stops the search
                var adObject: AdNetworkAdObject? = null
                // Order matters: a later loader runs only after every earlier one succeeded with
                // null, so FallbackBannerLoader is reached last.
                for (loader in listOf(
                    AdMobBannerLoader(adNetworkParams),
                    GamAdLoader(adNetworkParams),
                    FallbackBannerLoader(adNetworkParams),
                )) {
                    val loaderResult = loader.load(adData).map {
                        it?.toAdObject(adNetworkParams)
                    }
                    // Example: AdMobBannerLoader gives success(null) and GamAdLoader gives a
                    // reason, so that result is returned and FallbackBannerLoader never runs.
                    if (loaderResult.uanReasonOrNull() != null) return loaderResult
                    adObject = loaderResult.getVerifiedOrNull()
                    if (adObject != null) break
                }
                // All three loaders yielding null ends in success(null).
                UANResult.successOf(adObject)
            }

            AdSdk.ADMOB -> {
                // Only the MRAID web view type is set for banners, unlike the three VAST types for
                // rewarded.
                if (isAdapterPresent(adNetworkParams.adapterName, adSdk, AdFormat.BANNER)) {
                    UANResult.successOf(
                        PrebidBannerLoader(
                            adNetworkParams = adNetworkParams,
                            vastRefs = PrebidVastRefs(
                                webViewMraid = AdObjectType.PREBID_ADMOB_BANNER_MRAID_WEBVIEW,
                            ),
                        )
                    )
                } else {
                    UANResult.successOf(null)
                }
            }

            AdSdk.MAX -> {
                if (isAdapterPresent(adNetworkParams.adapterName, adSdk, AdFormat.BANNER)) {
                    UANResult.successOf(
                        when (adNetworkParams.mediatorExtraData.networkSdk) {
                            // An Amazon network SDK gets AmazonBannerAdObject; any other value
                            // gets the Prebid loader with the MAX MRAID type.
                            AdSdk.AMAZON -> AmazonBannerAdObject(adNetworkParams)
                            else -> PrebidBannerLoader(
                                adNetworkParams = adNetworkParams,
                                vastRefs = PrebidVastRefs(
                                    webViewMraid = AdObjectType.PREBID_MAX_BANNER_MRAID_WEBVIEW,
                                ),
                            )
                        }
                    )
                } else {
                    UANResult.successOf(null)
                }
            }

            else -> {
                ignoreFormat(AdFormat.BANNER)
                UANResult.successOf(null)
            }
        }
    }

    /**
     * Takes mediator data, ad and bidding directly rather than params, building its params per
     * call; a null inAppBidding returns success(null) before the mediator is checked.
     */
    fun nativeAd(
        mediatorExtraData: AdListener,
        ad: Any?,
        inAppBidding: InAppBidding?,
        adapterName: String?,
        nativeFormatClass: AdFormatType
    ): UANResult<NativeAdLoader?> {
        if (inAppBidding == null) return UANResult.successOf(null)
        return when (mediatorExtraData.mediatorSdk) {
            AdSdk.GAM -> {
                val adData = buildNetworkParams(mediatorExtraData, ad, inAppBidding)
                // GAM loads with no request; only a GamNativeResult with a factory yields a native
                // loader, and any other result maps to null.
                GamAdLoader(adData)
                    .load(null).map { adLoadResult ->
                        val gamResult = adLoadResult as? GamNativeResult
                        gamResult?.nativeAdFactory?.create(
                            ad,
                            inAppBidding,
                            mediatorExtraData,
                            nativeFormatClass,
                            gamResult.extras
                        )
                    }
            }

            AdSdk.MAX -> {
                if (isAdapterPresent(adapterName, mediatorExtraData.mediatorSdk, AdFormat.NATIVE)) {
                    // The MAX and AdMob native loaders are alike apart from the string UUID source
                    // type; neither sets a fallback extractor or format extras.
                    UANResult.successOf(
                        NativeAdLoader(
                            velmeTro = NativeVelmeTro(),
                            prebidNativeParams = PrebidNativeParams(
                                inAppBidding = inAppBidding,
                                fallbackNativeExtractor = null,
                                nativeStringExtractor = NativeStringExtractor(
                                    adNetworkParams = buildNetworkParams(
                                        mediatorExtraData,
                                        ad,
                                        inAppBidding
                                    ),
                                    sourceClass = AdObjectType.PREBID_MAX_NATIVE_STRING_UUID,
                                ),
                                mediatorExtraData = mediatorExtraData,
                                nativeFormatClass = nativeFormatClass,
                                formatExtras = null,
                            ),
                        )
                    )
                } else {
                    UANResult.successOf(null)
                }
            }

            AdSdk.ADMOB -> {
                if (isAdapterPresent(adapterName, mediatorExtraData.mediatorSdk, AdFormat.NATIVE)) {
                    UANResult.successOf(
                        NativeAdLoader(
                            velmeTro = NativeVelmeTro(),
                            prebidNativeParams = PrebidNativeParams(
                                inAppBidding = inAppBidding,
                                fallbackNativeExtractor = null,
                                nativeStringExtractor = NativeStringExtractor(
                                    adNetworkParams = buildNetworkParams(
                                        mediatorExtraData,
                                        ad,
                                        inAppBidding
                                    ),
                                    sourceClass = AdObjectType.PREBID_ADMOB_NATIVE_STRING_UUID,
                                ),
                                mediatorExtraData = mediatorExtraData,
                                nativeFormatClass = nativeFormatClass,
                                formatExtras = null,
                            ),
                        )
                    )
                } else {
                    UANResult.successOf(null)
                }
            }

            else -> {
                ignoreFormat(AdFormat.NATIVE)
                UANResult.successOf(null)
            }
        }
    }

    /**
     * Each call makes fresh params with a new AdNetworkConfig2 and a view reference to the
     * execution scope, so callers never share them.
     */
    fun buildNetworkParams(mediatorExtraData: AdListener, ad: Any?, inAppBidding: InAppBidding?): AdNetworkParams =
        AdNetworkParams(
            adNetworkConfig = AdNetworkConfig2(),
            mediatorExtraData = mediatorExtraData,
            ad = ad,
            viewRef = ScopeReference(AppScopes.executionScope),
            inAppBidding = inAppBidding,
        )

    /**
     * Matches by substring: true when the adapter name contains any configured name, so a name
     * "com.x.FooAdapter" matches a configured "Foo". A null name, a config that is not a
     * PlayerConfigSource, or no configured names all give false, and an empty list gives false
     * because any on it is false.
     */
    fun isAdapterPresent(
        adapterName: String?,
        mediationSdk: AdSdk,
        adFormat: AdFormat
    ): Boolean =
        adapterName?.let { adapterNameNotNull ->
            val matchedConfigData =
                AdManagerRegistry.getInstance().getAdNetworkConfig(mediationSdk, adFormat) as? PlayerConfigSource
            matchedConfigData?.adapterConfig?.adapterNames?.any {
                adapterNameNotNull.contains(it)
            }
        } ?: false

    /**
     * Serves every GAM path, not only banners. The config is always looked up for GAM with the
     * format taken from the mediator data, not from refId; a config that is not AdConfigData
     * becomes null in the request.
     */
    fun buildBannerRequest(
        refId: AdObjectType,
        adNetworkParams: AdNetworkParams
    ): BannerRequest {
        val format = adNetworkParams.mediatorExtraData.adFormat
        val config = AdManagerRegistry.getInstance()
            .getAdNetworkConfig(AdSdk.GAM, format) as? AdConfigData
        val request = BannerRequest(
            config = config,
            mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
            format = format,
            refId = refId
        )
        // The ad is held weakly so the request does not keep it alive.
        request.setView(WeakReference(adNetworkParams.ad))
        return request
    }

}
