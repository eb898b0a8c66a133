/*
 * Builds one ad's lifetime-value record from SDK ad events and saves it to LtvStorage. create
 * makes the single LtvAd, and each handler registered in fillEventsData (or through
 * registerParamsForNativeAds for natives) updates its fields and then calls the base class's
 * performAction. The overridden prepareAction saves the record through updateRecordInDB and
 * reports Unit once the write is done. The event handlers are @Synchronized on the instance, so
 * their field updates never interleave. Close, block and release end the flow with finish.
 */
package com.mibefen.sdk.engine.features.ltv

import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import p.haeg.ads.AdConfigKey
import p.haeg.ads.AdData2
import p.haeg.ads.AdEvent2
import p.haeg.ads.AdManagerRegistry
import p.haeg.ads.AppScopes
import p.haeg.ads.BaseAdAction
import p.haeg.ads.EventBus
import p.haeg.ads.EventData
import p.haeg.ads.FeatureData
import p.haeg.ads.FilterData
import p.haeg.ads.GlobalParamsConfig
import p.haeg.ads.LtvStorage
import p.haeg.ads.SdkSettingsHolder

class LtvAdFlow(private val adFormat: AdFormat? = null) : BaseAdAction() {
    /**
     * Stays null when create returns early, so every handler then does nothing to it.
     */
    private var ltvAd: LtvAd? = null
    private var nativeAdParamsEvent: EventData<AdData2>? = null
    /**
     * Runs saves and markValid calls one at a time on the IO pool.
     */
    private val ltvDispatcher = Dispatchers.IO.limitedParallelism(1)

    @Synchronized
    private fun onAdClicked(data: Any?) {
        ltvAd?.let {
            it.ad_clicks += 1
            performAction()
        }
    }

    @Synchronized
    private fun onAdClosed(data: Any?) {
        ltvAd?.ad_close_ts = System.currentTimeMillis()

        // The close timestamp is set before this call, so the save that follows includes it.
        performAction {
            test(false)
            finish()
        }
    }

    @Synchronized
    private fun onAdDisplayed(data: Any?) {
        ltvAd?.ad_display_ts = System.currentTimeMillis()
        performAction()
    }

    @Synchronized
    private fun onFeatureDataPrepared(featureData: FeatureData?) {
        if (featureData != null) {
            ltvAd?.ad_loaded_ts = featureData.timestamp

            performAction()
        }
    }

    /**
     * Returns the live record, not the snapshot, or null. When imp_id is still blank, which is the
     * case before onParamsReady fills it, nothing is written and dbUpdateCallback is never
     * invoked.
     */
    private fun updateRecordInDB(dbUpdateCallback: (() -> Unit)? = null): LtvAd? {
        return ltvAd?.let { ltvAdCopy ->
            if (ltvAdCopy.imp_id.isNotBlank()) {
                // Persist a snapshot so later changes to the set don't race with the write
                val snapshot =
                    ltvAdCopy.copy(blocked_triggers = HashSet(ltvAdCopy.blocked_triggers))

                AppScopes.io.launch(ltvDispatcher) {
                    LtvStorage.instance.save(snapshot)
                }.invokeOnCompletion {
                    dbUpdateCallback?.invoke()
                }
            }
            ltvAdCopy
        }
    }

    override fun create(onDoneCallback: () -> Unit): BaseAdAction? {
        // When the SDK is disabled this returns null and leaves ltvAd unset.
        if (SdkSettingsHolder.sdkSettings.isEnabled().not()) {
            return null
        }

        val sessionUUID = GlobalParamsConfig.sessionUuid.toString()

        ltvAd = LtvAd(sessionUUID)

        return super.create(onDoneCallback)
    }

    override fun fillEventsData() {
        // Natives do not subscribe to display or feature-data events. Their display time comes
        // from onParamsReady instead.
        if (adFormat != AdFormat.NATIVE) {
            eventsData.add(EventData(AdEvent2.ON_AD_DISPLAYED, this::onAdDisplayed))
            eventsData.add(EventData(AdEvent2.ON_FEATURE_DATA_PREPARED, this::onFeatureDataPrepared))
        }
        eventsData.add(EventData(AdEvent2.ON_AD_LOADED, this::onAdLoaded))
        eventsData.add(EventData(AdEvent2.ON_AD_BLOCKED, this::onAdBlocked))
        eventsData.add(EventData(AdEvent2.ON_AD_CLOSED, this::onAdClosed))
        eventsData.add(EventData(AdEvent2.ON_PARAMS_READY, this::onParamsReady))
        eventsData.add(EventData(AdEvent2.ON_REVENUE_EXTRACTED, this::onRevenueExtracted))
        eventsData.add(EventData(AdEvent2.ON_AD_CLICKED, this::onAdClicked))
    }

    @Synchronized
    fun onAdBlocked(reasons: Array<AdBlockReason>?) {
        if (reasons == null) {
            return
        }

        ltvAd?.let {
            // Turns the reasons into a set of ids, so duplicate reasons count once.
            val set = reasons.map { r -> r.id }.toMutableSet()

            // For rewarded ads, a force-close or clicks-threshold reason id is swapped for the
            // matching rewarded config value. All other ids are kept unchanged.
            if (it.padf != null && it.padf == AdFormat.REWARDED.id) {
                val itemsToReplace = mapOf(
                    AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD.id to AdConfigKey.REWARDED_TIME_LIMIT.value,
                    AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD.id to AdConfigKey.REWARDED_CLICKS_THRESHOLD_BLOCKING.value
                )

                for ((key, newValue) in itemsToReplace) {
                    if (set.remove(key)) {
                        set.add(newValue)
                    }
                }
            }

            it.blocked_triggers = set
            // The time of the block is stored as the close time.
            it.ad_close_ts = System.currentTimeMillis()
        }

        performAction {
            test(true)
            finish()
        }
    }

    @Synchronized
    override fun onAdFilterDataExtracted(filterData: FilterData?) {
        // Marks the record valid only when the filter data is valid and an impression id is known.
        // The super call runs in every case.
        if (filterData != null && filterData.isValid) {
            ltvAd?.let {
                if (it.imp_id.isNotBlank()) {
                    AppScopes.io.launch(ltvDispatcher) {
                        LtvStorage.instance.markValid(it.imp_id)
                    }
                }
            }
        }

        super.onAdFilterDataExtracted(filterData)
    }

    @Synchronized
    fun onAdLoaded(data: Any?) {
        ltvAd?.let {
            val currentTimeMillis = System.currentTimeMillis()
            // With ad_loaded_ts at -1 (unset) or later than now, it becomes now and a save
            // follows. An earlier value, such as one set from feature data, is kept and nothing is
            // saved.
            if (it.ad_loaded_ts == -1L || it.ad_loaded_ts >= currentTimeMillis) {
                it.ad_loaded_ts = currentTimeMillis

                performAction()
            }
        }
    }

    @Synchronized
    fun onParamsReady(adData: AdData2?) {
        if (adData != null) {
            ltvAd?.let {
                it.imp_id = adData.impressionUuid.toString()
                it.creative_id = adData.creativeId
                it.padf = adData.format.id
                it.mediation = adData.mediationSdk.id.toInt()
                it.mediation_ver = AdManagerRegistry.getInstance().getAdapterVersion(adData.mediationSdk)
                it.ad_network = adData.adNetworkSdk.id.toInt()
                it.ad_network_ver =
                    AdManagerRegistry.getInstance().getAdapterVersion(adData.adNetworkSdk)
                adData.revenueData?.let { revenue ->
                    it.revenue = revenue.optDouble("revenue", 0.0)
                }
            }

            // Banners and natives are treated as displayed once loaded
            if (ltvAd?.padf == AdFormat.BANNER.id || ltvAd?.padf == AdFormat.NATIVE.id) {
                ltvAd?.let {
                    // Copies the load time, which is still -1 if no load event has arrived yet.
                    ltvAd?.ad_display_ts = it.ad_loaded_ts
                }
            }

            // Runs for any non-null adData, even when ltvAd is null.
            performAction()
        }
    }

    @Synchronized
    fun onRevenueExtracted(`object`: JSONObject?) {
        val finalLtvAd = ltvAd ?: return
        if (`object` != null) {
            // Overwrites any revenue taken from the params. If "precision" is missing, optString
            // returns an empty string.
            finalLtvAd.revenue = `object`.optDouble("revenue", 0.0)
            finalLtvAd.precision = `object`.optString("precision")

            performAction()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> prepareAction(data: Any?, onResult: ((T) -> Unit)?) {
        updateRecordInDB {
            // Runs only after the write completes, passing Unit whatever T is.
            onResult?.invoke(Unit as T)
        }
    }

    fun registerParamsForNativeAds(eventBus: EventBus) {
        if (SdkSettingsHolder.sdkSettings.isEnabled().not()) {
            return
        }

        // Natives get their params event from the bus passed in here, and unregistering needs that
        // same bus.
        nativeAdParamsEvent = EventData(AdEvent2.ON_PARAMS_READY, this::onParamsReady)

        eventBus.subscribeData(nativeAdParamsEvent!!)
    }

    override fun releaseResources() {
        // A banner with no close time is closed here, so its close time is stamped and saved.
        // Every other case finishes directly.
        if (ltvAd?.padf == AdFormat.BANNER.id && ltvAd?.ad_close_ts == -1L) {
            onAdClosed(null)
        } else {
            finish()
        }
    }

    override fun stop() {
        releaseResources()
    }

    fun test(blocked: Boolean) {
        // Intentionally empty.
    }

    fun unregisterParamsForNativeAds(eventBus: EventBus) {
        // Mirrors registration, which subscribes only while the SDK is enabled.
        if (SdkSettingsHolder.sdkSettings.isEnabled()) {
            nativeAdParamsEvent?.apply {
                eventBus.unsubscribeData(this)
                nativeAdParamsEvent = null
            }
        }
    }
}
