package com.elvelin.inventory.navidad

import android.app.Activity
import android.content.Context
import android.view.View
import adformat.siriusLogger
import ads.di.AdsGraph
import ads.registry.AdUnitProvider
import ads.runtime.AdRegistry
import ads.runtime.PersistenceService
import ads.runtime.UserTargeting
import ads.util.mergeDistinct
import androidx.annotation.Keep
import app.ads.AdLoadListener
import app.ads.AdStateListener
import app.ads2.AppService
import app.device.AdvertisingInfoProvider
import app.eagerinit.EagerAdapterInitService
import app.inventory.config.ConfigInput
import app.inventory.config.ConfigRepository
import app.listener.EventListener
import app.telemetry.TelemetryService
import com.elvelin.inventory.api.core.AdIconData
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import json.AppKeyStore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import navidad.runtime.GraphHolder
import navidad.runtime.NavidadRuntime
import java.util.ServiceLoader
import ui.banner.BannerAdContainer

@Keep
open class O7AdsNavidad {

    open fun init(
        applicationContext: Context,
        appKey: String,
        isChildDirected: Boolean?,
        configMode: ConfigInput
    ) {
        // The app key is stored before the graph is built, so anything created by AppGraph.create
        // can already read it.
        AppKeyStore.appKey = appKey

        // From this point appServices, persistenceService, configService, eagerAdapterInitService
        // and environmentInfo are read, so they must be assigned by now; reading an unassigned
        // lateinit throws UninitializedPropertyAccessException.
        val appGraph = AdsGraph.getInstance(applicationContext, this)

        appGraph.init(this)

        // Both holders get the same graph instance; code reading either one sees the same
        // services.
        NavidadRuntime.setGraph(appGraph)
        GraphHolder.setGraph(appGraph)

        // A null isChildDirected is passed through unchanged rather than treated as false.
        appServices.privacyService.setChildDirected(isChildDirected)

        // Initial configuration hydration
        val consent = appGraph.consentStore
        // Persistence is initialized with the consent store before the config source is switched,
        // so configuration starts only after the store is ready.
        persistenceService.initialize(applicationContext, consent, environmentInfo)
        configService.updateSource(configMode)

        eagerAdapterInitService.start()

        // Provider loading runs in the background, so init returns before any EventListener has
        // run; load and show calls made early may find no providers registered yet.
        coroutineScope.launch {
            try {
                loadNavidadAdProviders(appServices)
            } finally {
                // Signals completion whether or not loading the providers succeeded
                appServices.adProviderService.complete()
            }
        }
    }

    lateinit var context: Context

    lateinit var mainDispatcher: CoroutineDispatcher

    lateinit var adProviderService: AdRegistry

    lateinit var taskExecutorService: TaskExecutor

    lateinit var eagerAdapterInitService: EagerAdapterInitService

    lateinit var environmentInfo: AdvertisingInfoProvider

    lateinit var legislationService: UserTargeting

    lateinit var telemetryService: TelemetryService

    lateinit var appServices: AppService

    /**
     * Passes [appServices] to every [EventListener] found by [ServiceLoader],
     * running on the IO dispatcher.
     */
    internal suspend fun loadNavidadAdProviders(appServices: AppService) {
        withContext(Dispatchers.IO) {
            // ServiceLoader reads service files and instantiates each listener lazily as the
            // iterator advances, which is blocking class loading and I/O, hence the IO dispatcher.
            val initializers = ServiceLoader.load(EventListener::class.java, EventListener::class.java.classLoader).iterator()
            // Listeners are called one at a time in discovery order; an exception from one ends
            // the loop, so later listeners are skipped for this init.
            while (initializers.hasNext()) {
                initializers.next().onEvent(appServices)
            }
        }
    }

    lateinit var persistenceService: PersistenceService

    lateinit var configService: ConfigRepository

    lateinit var adUnitRegistry: AdUnitProvider

    /**
     * The [CoroutineScope] of the app's task executor service.
     */
    internal val coroutineScope: CoroutineScope
        get() = appServices.taskExecutorService.scope

    private fun getHotSplash(adUnitId: String) = adUnitRegistry.getHotSplash(adUnitId)

    private fun getSplash(adUnitId: String) = adUnitRegistry.getSplash(adUnitId)

    open fun getMrec(adUnitId: String) = adUnitRegistry.getMrec(adUnitId)

    open fun getInterstitial(adUnitId: String) = adUnitRegistry.getInterstitial(adUnitId)

    open fun getRewarded(adUnitId: String) = adUnitRegistry.getRewarded(adUnitId)

    open fun getBanner(adUnitId: String) = adUnitRegistry.getBanner(adUnitId)

    private fun getNative(adUnitId: String) = adUnitRegistry.getNative(adUnitId)

    private fun getIxbeNiaGrid(adUnitId: String) = adUnitRegistry.getIxbeNiaGrid(adUnitId)

    /**
     * Starts loading a banner ad without displaying it.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the parent [Activity] of the banner ad
     * @param o7AdsLoadCallback the callback object for reporting ad load success or failure
     */
    open fun preloadBanners(adUnitId: String, activity: Activity, o7AdsLoadCallback: AdLoadListener) {
        // Only launches the load and returns; success or failure is reported through
        // o7AdsLoadCallback, not by this method.
        coroutineScope.launch { getBanner(adUnitId).loadBannerAd(activity, o7AdsLoadCallback) }
    }

    /**
     * Displays the banner ad in the supplied [hostView] object.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the parent [Activity] of the banner ad
     * @param hostView the host [BannerAdContainer] view representing where the banner should be drawn
     * @param o7AdsShowCallback the callback object for reporting ad view state changes
     */
    fun startBanners(adUnitId: String, activity: Activity, hostView: BannerAdContainer, o7AdsShowCallback: AdStateListener) {
        // Unlike the load methods, show calls run synchronously on the caller's thread, so they
        // are normally made from the main thread where views are touched.
        getBanner(adUnitId).showBannerAd(hostView, activity, o7AdsShowCallback)
    }

    /**
     * Hides the previously displayed banner.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     */
    open fun stopBanners(adUnitId: String) {
        // Hiding goes through the same adUnitId lookup, so it must match the key used to show the
        // banner.
        getBanner(adUnitId).hide()
    }

    /**
     * Asynchronously starts loading the interstitial ad.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the activity context used to initialize the ad
     * @param o7AdsLoadCallback the callback object for reporting ad load success or failure
     */
    open fun loadInterstitial(adUnitId: String, activity: Activity, o7AdsLoadCallback: AdLoadListener) {
        coroutineScope.launch { getInterstitial(adUnitId).loadInterstitialAd(activity, o7AdsLoadCallback) }
    }

    /**
     * Displays the loaded medium rectangle ad in the supplied [hostView] object.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the parent [Activity] of the rectangular ad
     * @param hostView the host [BannerAdContainer] view representing where the rectangle should be drawn
     * @param o7AdsShowCallback the callback object for reporting ad view state changes
     */
    open fun showMrec(adUnitId: String, activity: Activity, hostView: BannerAdContainer, o7AdsShowCallback: AdStateListener) {
        getMrec(adUnitId).showMrecAd(hostView, activity, o7AdsShowCallback)
    }

    /**
     * Asynchronously starts loading the MREC ad.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the activity context used to initialize the ad
     * @param o7AdsLoadCallback the callback object for reporting ad load success or failure
     */
    open fun loadMrec(adUnitId: String, activity: Activity, o7AdsLoadCallback: AdLoadListener) {
        coroutineScope.launch { getMrec(adUnitId).loadMrecAd(activity, o7AdsLoadCallback) }
    }

    /**
     * Presents the loaded interstitial ad over the current window.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the parent [Activity] of the interstitial
     * @param o7AdsShowCallback the callback object for reporting ad view state changes
     */
    open fun showInterstitial(adUnitId: String, activity: Activity, o7AdsShowCallback: AdStateListener) {
        getInterstitial(adUnitId).showInterstitialAd(activity, o7AdsShowCallback)
    }

    /**
     * Asynchronously starts loading the native ad.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the activity context used for starting fetch requests
     * @param o7AdsLoadCallback the callback object for reporting ad load success or failure
     */
    open fun loadNative(adUnitId: String, activity: Activity, o7AdsLoadCallback: AdLoadListener) {
        coroutineScope.launch { getNative(adUnitId).loadNativeAdView(activity, o7AdsLoadCallback) }
    }

    /**
     * Shows the loaded native ad in the provided [adViews] slots.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the active host UI [Activity]
     * @param o7AdsShowCallback the callback object for tracking lifecycle state changes
     * @param adViews the map of view slot IDs to their UI views
     */
    open fun showNative(adUnitId: String, activity: Activity, o7AdsShowCallback: AdStateListener, adViews: Map<String, View>) {
        getNative(adUnitId).showNativeAd(activity, o7AdsShowCallback, adViews)
    }

    /**
     * Closes the native ad of the given [adUnitId].
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     */
    open fun closeNative(adUnitId: String) {
        // destroy() is called on the native item itself, so a later showNative for this key needs
        // a fresh loadNative first.
        getNative(adUnitId).destroy()
    }

    /**
     * Indicates whether the native ad of the given [adUnitId] is ready, and logs the result.
     */
    open fun isNativeAdReady(adUnitId: String): Boolean {
        // The readiness flag is read once, and that same value is both logged and returned.
        val isAdReady = getNative(adUnitId).isReady()
        siriusLogger.debug("isNativeAdReady() - isAdReady = $isAdReady - Exit")
        return isAdReady
    }

    /**
     * Returns the dangerous Android permissions required by the ad adapters.
     *
     * @return A [List] of permission strings
     */
    open fun getExternalDangerousPermissions(): List<String> = appServices.adProviderService.getAdapterInfos().mergeDistinct()

    /**
     * Asynchronously starts loading the game wall grid ad.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the activity context used for starting fetch requests
     * @param o7AdsLoadCallback the callback object for reporting ad load success or failure
     */
    open fun loadIxbeNiaGrid(adUnitId: String, activity: Activity, o7AdsLoadCallback: AdLoadListener) {
        coroutineScope.launch { getIxbeNiaGrid(adUnitId).loadNativeAd(activity, o7AdsLoadCallback) }
    }

    /**
     * Presents the game wall grid ad over the current window.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the parent [Activity] of where to present the ad
     * @param o7AdsShowCallback the callback object for reporting ad view state changes
     */
    open fun showIxbeNiaGrid(adUnitId: String, activity: Activity, o7AdsShowCallback: AdStateListener) {
        getIxbeNiaGrid(adUnitId).showNativeAd(activity, o7AdsShowCallback)
    }

    /**
     * Exposes the ad icons of the game wall grid ad.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @return A List of [AdIconData] ad icons
     */
    open fun getIxbeNiaGridIconData(adUnitId: String): List<AdIconData>? {
        // May be null; callers must handle that as well as an empty list.
        return getIxbeNiaGrid(adUnitId).getAdIcons()
    }

    /**
     * Asynchronously starts loading the splash ad.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the activity context used for starting fetch requests
     * @param o7AdsLoadCallback the callback object for reporting ad load success or failure
     */
    open fun loadSplash(adUnitId: String, activity: Activity, o7AdsLoadCallback: AdLoadListener) {
        // Splash and hot splash use separate registry entries but the same app-open load and show
        // calls.
        coroutineScope.launch { getSplash(adUnitId).loadAppOpenAd(activity, o7AdsLoadCallback) }
    }

    /**
     * Presents the splash ad over the current window.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the parent [Activity] of where to present the Splash ad
     * @param o7AdsShowCallback the callback object for reporting ad view state changes
     */
    open fun showSplash(adUnitId: String, activity: Activity, o7AdsShowCallback: AdStateListener) {
        getSplash(adUnitId).showAppOpenAd(activity, o7AdsShowCallback)
    }

    /**
     * Asynchronously starts loading the hot splash ad.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the activity context used for starting fetch requests
     * @param o7AdsLoadCallback the callback object for reporting ad load success or failure
     */
    open fun loadHotSplash(adUnitId: String, activity: Activity, o7AdsLoadCallback: AdLoadListener) {
        coroutineScope.launch { getHotSplash(adUnitId).loadAppOpenAd(activity, o7AdsLoadCallback) }
    }

    /**
     * Presents the hot splash ad over the current window.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the parent [Activity] of where to present the ad
     * @param o7AdsShowCallback the callback object for reporting ad view state changes
     */
    open fun showHotSplash(adUnitId: String, activity: Activity, o7AdsShowCallback: AdStateListener) {
        getHotSplash(adUnitId).showAppOpenAd(activity, o7AdsShowCallback)
    }

    /**
     * Asynchronously starts loading the rewarded ad.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the activity context used for starting fetch requests
     * @param o7AdsLoadCallback the callback object for reporting ad load success or failure
     */
    open fun loadRewarded(adUnitId: String, activity: Activity, o7AdsLoadCallback: AdLoadListener) {
        coroutineScope.launch { getRewarded(adUnitId).loadRewardedAd(activity, o7AdsLoadCallback) }
    }

    /**
     * Presents the rewarded ad over the current window.
     *
     * @param adUnitId the key used for looking up the Ad Unit item
     * @param activity the parent [Activity] of where to present the ad
     * @param o7AdsShowCallback the callback object for reporting ad view state changes
     */
    open fun showRewarded(adUnitId: String, activity: Activity, o7AdsShowCallback: AdStateListener) {
        getRewarded(adUnitId).showRewardedAd(activity, o7AdsShowCallback)
    }

}
