/*
 * Loads an RTB creative into a renderer and passes renderer events on to the ad adapter.
 * loadCreative2 stores the bid data, the load callback and a weak activity reference, then renders
 * the winning bid's adm markup at once or fetches markup from its nUrl, in which case onSuccess
 * resumes rendering. renderContent uses an embedded renderer for BANNER and MREC and a fullscreen
 * renderer for every other ad type. Load results go to the CreativeLoadCallback, while show, click
 * and lifecycle events go to the RtbCreativeRenderCallback set by getCreativeView or
 * renderInterstitial, so those calls belong after a successful load. release disposes both
 * renderers and drops both callbacks.
 */
package app.rtb.creative

import adformat.siriusLogger
import android.app.Activity
import android.view.View
import ads.errors.AdLoadErrorReason
import ads.errors.AdShowErrorReason
import ads.mediation.AdType
import app.logging.collectionLogger
import app.rtb.notification.BidData
import app.rtb.notification.CreativeFetchCallback
import app.rtb.notification.RtbFetcher
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.BidType
import com.elvelin.inventory.navidad.adapters.rtb.creative.AdapterRendererSettings
import com.elvelin.inventory.navidad.core.common.GoogleBiddingRequestCache
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import timber.log.Timber
import java.lang.ref.WeakReference
import json.adapters.MoshiHolder
import renderer.EmbeddedRenderer
import renderer.EmbeddedRendererListener
import renderer.FullscreenRenderer
import renderer.FullscreenRendererListener
import renderer.RendererError
import renderer.RendererFactory
import renderer.RendererFormat

open class RtbCreativeRenderer(
    private val adType: AdType,
    private val rtbFetcher: RtbFetcher,
    private val taskExecutorService: TaskExecutor,
    private val impressionTracking: ImpressionTracking,
) : CreativeFetchCallback {
    /**
     * renderContent picks by the fixed adType, so an instance only ever creates one of these two
     * renderers.
     */
    private var bannerAd: EmbeddedRenderer? = null
    private var interstitialAd: FullscreenRenderer? = null

    /**
     * Cleared by release, after which load results reach no one.
     */
    private var callback: CreativeLoadCallback? = null
    /**
     * Set only when showing starts; show-phase events arriving before that are dropped.
     */
    private var renderCallback: RtbCreativeRenderCallback? = null
    /**
     * Weak so a pending creative fetch does not keep the activity alive; onSuccess fails the load
     * if it has been collected.
     */
    private var activityRef: WeakReference<Activity?> = WeakReference(null)
    /**
     * Last markup handed to a renderer; stored in GoogleBiddingRequestCache.pendingBids once
     * shown.
     */
    private var content: String? = null

    /**
     * Also read after loading for impression links, loss reason and orientation.
     */
    private var rtbContext: BidData? = null

    fun getRtbContext(): BidData? {
        return rtbContext
    }

    /**
     * Only the first bid of the seat bid is considered.
     */
    open fun loadCreative2(
        rtbContext: BidData,
        activity: Activity, callback: CreativeLoadCallback
    ) {
        siriusLogger.debug("loadCreative() - Entry")
        activityRef = WeakReference(activity)
        this.callback = callback
        this.rtbContext = rtbContext
        val seatBid = rtbContext.seatBid
        val winningBid = seatBid?.bid?.firstOrNull()
        // The path is chosen on adm, and adm is the rendered text.
        if (winningBid?.adm != null) {
            val adCreative = winningBid.adm ?: ""
            val parsedSettings = rtbContext.bidderPayload?.interstitialRenderingControlMap
            // A missing type makes renderContent fail the load with SDK_INTERNAL_ERROR.
            val bidType = winningBid.ext?.prebid?.type

            renderContent(
                adCreative, parsedSettings, bidType, activity, callback,
                isPassedFilter = rtbContext.passedFilter,
            )
        } else if (winningBid?.nUrl != null) {
            // This instance is the fetch callback, so the load continues in onSuccess or ends in
            // onError.
            rtbFetcher.fetchCreative(winningBid.nUrl!!, this, taskExecutorService)
        } else {
            // Reached when there is no bid, or the bid has neither adm nor nUrl.
            callback.onLoadFailed(
                reason = AdLoadErrorReason.SDK_INTERNAL_ERROR,
                message = "Bid cant be null."
            )
            siriusLogger.debug("loadCreative() - Exit")
        }
    }

    /**
     * Both references are cleared, so a later load creates fresh renderers.
     */
    open fun release() {
        bannerAd?.dispose()
        bannerAd = null
        interstitialAd?.dispose()
        interstitialAd = null
        this.callback = null
        this.renderCallback = null
    }

    /**
     * Returns null when no banner renderer exists, such as for fullscreen ad types or after
     * release.
     */
    open fun getCreativeView(callback: RtbCreativeRenderCallback): View? {
        siriusLogger.debug("getCreativeView - banner")
        this.renderCallback = callback
        return bannerAd?.show()
    }

    /**
     * Does nothing when no fullscreen renderer has been loaded.
     */
    open fun renderInterstitial(callback: RtbCreativeRenderCallback) {
        siriusLogger.debug("renderCreative - interstitial")
        this.renderCallback = callback
        interstitialAd?.show()
    }

    /**
     * Can also be called directly with markup; rtbContext then still comes from the last
     * loadCreative2 call, or is null. A null callback means load results go unreported.
     */
    fun renderContent(
        content: String, settings: Map<String, Any>?, bidType: BidType?, activity: Activity,
        callback: CreativeLoadCallback?,
        isPassedFilter: Boolean,
    ) {
        activityRef = WeakReference(activity)
        this.callback = callback
        this.content = content
        // Logs, reports a load failure and returns.
        if (bidType == null) {
            Timber.collectionLogger("renderer-adapter").debug("Bid type is null!")
            callback?.onLoadFailed(
                reason = AdLoadErrorReason.SDK_INTERNAL_ERROR,
                message = "Bid type is null."
            )
            return
        }

        // A default AdapterRendererSettings is passed as the fallback for the conversion.
        val parsedSettings = parseRendererSettings(settings)
        // For example, isIgnoreSafeArea null with lossReason "elvelin" gives true, while false
        // with any other loss reason gives false.
        val updatedSettings = parsedSettings.copy(
            isIgnoreSafeArea = parsedSettings.isIgnoreSafeArea == true ||
                    rtbContext?.lossReason == "elvelin"
        )
        if (adType.isInline()) {
            // Clears any earlier creative before loading; a renderer is only created the first
            // time, when none is held.
            bannerAd?.dispose()

            val embeddedRenderer = bannerAd ?: RendererFactory.createEmbeddedRenderer()
                .also { bannerAd = it }

            // The filter flag is passed with the format so the renderer request reflects whether
            // the bid passed.
            val requestFormat = updatedSettings.buildFormatRequest(bidType.toRenderFormat(), isPassedFilter)
            embeddedRenderer.load(content, activity, BannerAdListener(), requestFormat)
        } else {
            interstitialAd?.dispose()

            val fullscreenRenderer =
                interstitialAd ?: RendererFactory.createFullscreenRenderer()
                    .also { interstitialAd = it }

            // REWARDED ad types ask for a rewarded creative, and isOmRequired is true exactly when
            // the bid passed the filter. orientation is used only if the map holds an Int there;
            // any other type gives null.
            val requestConfig = updatedSettings.buildRequestConfig(
                format = bidType.toRenderFormat(),
                isRewarded = (adType == AdType.REWARDED),
                isOmRequired = isPassedFilter,
                orientation = (rtbContext?.bidderPayload?.interstitialRenderingControlMap?.get("orientation") as? Int),
            )
            // Each load gets a new listener, but its events go to whatever callbacks this renderer
            // holds at that moment.
            fullscreenRenderer.load(content, activity, InterstitialAdListener(), requestConfig)
        }
    }

    private fun parseRendererSettings(settings: Map<String, Any>?): AdapterRendererSettings {
        return MoshiHolder.converter.fromJsonWithDefault(
            AdapterRendererSettings::class.java,
            settings,
            AdapterRendererSettings(),
        )
    }

    /**
     * The when has no else branch, so the compiler requires every BidType to be mapped here.
     */
    private fun BidType.toRenderFormat(): RendererFormat {
        return when (this) {
            BidType.MRAID -> RendererFormat.MRAID
            BidType.VAST -> RendererFormat.VAST
        }
    }

    /**
     * BANNER and MREC render inline in a view; every other ad type goes fullscreen.
     */
    private fun AdType.isInline(): Boolean = this in listOf(AdType.BANNER, AdType.MREC)

    /**
     * Load outcomes go to the load callback and the rest to the render callback; completion and
     * close are ignored for banners.
     */
    private inner class BannerAdListener : EmbeddedRendererListener {
        override fun onLoaded() {
            siriusLogger.debug("onLoaded")
            this@RtbCreativeRenderer.callback?.onLoaded()
        }

        override fun onShowFailed(error: RendererError) {
            siriusLogger.debug("onShowFailed = $error")
            this@RtbCreativeRenderer.renderCallback?.onShowFailed(
                reason = AdShowErrorReason.OTHER,
                message = error.message ?: "",
            )
        }

        // On every show, the impression links are fired and the shown markup is stored for this ad
        // type in pendingBids, if that cache exists.
        override fun onShown() {
            siriusLogger.debug("onShown")
            this@RtbCreativeRenderer.renderCallback?.onShown()

            val context = this@RtbCreativeRenderer.getRtbContext()
            if (context != null) {
                impressionTracking.trackImpression(context)
            }

            val ad = this@RtbCreativeRenderer.content
            if (ad != null) {
                GoogleBiddingRequestCache.pendingBids?.put(adType, ad)
            }
        }

        // Unlike show failures, load failures pass a null renderer message through unchanged.
        override fun onLoadFailed(error: RendererError) {
            siriusLogger.debug("onLoadFailed = $error")
            this@RtbCreativeRenderer.callback?.onLoadFailed(
                reason = AdLoadErrorReason.OTHER,
                message = error.message
            )
        }

        override fun onClicked() {
            siriusLogger.debug("onClicked")
            this@RtbCreativeRenderer.renderCallback?.onClicked()
        }

        override fun onExpanded() {
            siriusLogger.debug("onExpanded")
            this@RtbCreativeRenderer.renderCallback?.onExpanded()
        }

        override fun onCollapsed() {
            siriusLogger.debug("onCollapsed")
            this@RtbCreativeRenderer.renderCallback?.onCollapsed()
        }

        override fun onCompleted() {}

        override fun onClosed() {}
    }

    /**
     * Like the banner listener, except close and completion are forwarded, while expand and
     * collapse are not handled.
     */
    private inner class InterstitialAdListener : FullscreenRendererListener {

        override fun onLoaded() {
            siriusLogger.debug("onLoaded")
            this@RtbCreativeRenderer.callback?.onLoaded()
        }

        /**
         * Same impression and cache steps as the banner's onShown.
         */
        override fun onShown() {
            siriusLogger.debug("onShown")
            this@RtbCreativeRenderer.renderCallback?.onShown()

            val context = this@RtbCreativeRenderer.getRtbContext()
            if (context != null) {
                impressionTracking.trackImpression(context)
            }

            val ad = this@RtbCreativeRenderer.content
            if (ad != null) {
                GoogleBiddingRequestCache.pendingBids?.put(adType, ad)
            }
        }

        override fun onShowFailed(error: RendererError) {
            siriusLogger.debug("onShowFailed = $error")
            this@RtbCreativeRenderer.renderCallback?.onShowFailed(
                reason = AdShowErrorReason.OTHER,
                message = error.message ?: "",
            )
        }

        override fun onLoadFailed(error: RendererError) {
            siriusLogger.debug("onLoadFailed = $error")
            this@RtbCreativeRenderer.callback?.onLoadFailed(
                reason = AdLoadErrorReason.OTHER,
                message = error.message
            )
        }

        override fun onClicked() {
            siriusLogger.debug("onClicked")
            this@RtbCreativeRenderer.renderCallback?.onClicked()
        }

        override fun onClosed() {
            siriusLogger.debug("onClosed")
            this@RtbCreativeRenderer.renderCallback?.onClosed()
        }

        override fun onCompleted() {
            siriusLogger.debug("onCompleted")
            this@RtbCreativeRenderer.renderCallback?.onCompleted()
        }
    }

    /**
     * Markup fetched from nUrl arrives here. If the bid data lacks them, the bid type defaults to
     * MRAID and the filter flag to true.
     */
    override fun onSuccess(content: String) {
        siriusLogger.debug("onCreativeContentFetchSuccess")
        // If the activity was collected during the fetch, the load fails with OTHER and no
        // message.
        val activity = activityRef.get()
        if (activity != null) {
            val parsedSettings = rtbContext?.bidderPayload?.interstitialRenderingControlMap
            val bidType = rtbContext?.seatBid?.bid?.firstOrNull()?.ext?.prebid?.type ?: BidType.MRAID
            renderContent(
                content, parsedSettings, bidType, activity, callback,
                isPassedFilter = rtbContext?.passedFilter ?: true
            )
        } else {
            siriusLogger.debug("onLoadFailed = Activity is null.")
            callback?.onLoadFailed(AdLoadErrorReason.OTHER, null)
        }
    }

    /**
     * Fetch failures are reported as SDK_NETWORK_ERROR carrying the fetcher's message.
     */
    override fun onError(error: String) {
        siriusLogger.debug("onCreativeContentFetchFailure")
        this@RtbCreativeRenderer.callback?.onLoadFailed(
            reason = AdLoadErrorReason.SDK_NETWORK_ERROR,
            message = error
        )
    }
}
