/*
 * Supplies the field values for a real-time-bidding request: fixed protocol constants, device and
 * build details read from Android, and privacy-dependent values drawn from the legislation and
 * privacy services in AppService. The privacy-gated values (ibaMode, priceFloor, upperCaseKey,
 * getBidderIdMap) share one check: the placement must be flagged IBA and ibaStatus must allow it
 * for the network. Getters without backing fields re-read the services on every access, while
 * plain vals such as requestId are fixed when the instance is built, so one provider belongs to
 * one request. Context-taking methods query system services on demand and keep nothing.
 */
package app.rtb2

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import androidx.annotation.RestrictTo
import androidx.annotation.WorkerThread
import androidx.preference.PreferenceManager
import app.ads.AdFormat
import app.ads.AdProviderConfig
import app.ads.VastProtocol
import app.prefs.getStringSafe
import app.privacy.config.PrivacyRegulation
import app.privacy.config.VerificationResult
import app.renderer.Renderers
import app.screen.getScreenDensity
import app.screen.getScreenSize
import app.service2.AppService
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbRequestImpressionTypes
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.core.common.getUserCountryCodeBlocking
import com.elvelin.sirius.api.UserConsent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal open class RtbParameterProvider(
    appServices: AppService,
    private val adNetworkName: String,
    private val isIbaPlacement: Boolean,
    rtbImpressionExtension: Map<String, Any>?,
    @JvmField val bidFloor: Double?,
    creativeApis: List<AdProviderConfig>?,
) {
    private val privacyState = appServices.legislationService
    private val persistenceService = appServices.persistenceService

    private val configStore = appServices.appContextService.environmentInfo
    private val userInfo = appServices.publisherProvidedSignalsContext
    private val privacyInfo = appServices.privacyService

    val apiVersion = "1"

    val sdkName = "acmeads"

    val domain = "acmeads.example"

    /**
     * Null until the paid-user flag has a value; after that it is 1 for a paid user and 0
     * otherwise.
     */
    val limitAdTrackingValue get() = userInfo.paidUser.value?.let { if (it) 1 else 0 }

    val impressionCount = 1

    val bidderLimit = 1

    val cylaLixVersion = 7

    val timeoutMs = 1500

    /**
     * Returns the installed-apps list, or an empty list when none has been set.
     */
    @WorkerThread
    fun getBlockedList(): List<String> =
        userInfo.installedApps.value.orEmpty()

    /**
     * A configured list wins even when it is empty; only a null list falls back, to VIDEO for
     * REWARDED and to BANNER for every other format.
     */
    fun getImpressionTypes(
        configuredImpressionTypes: List<RtbRequestImpressionTypes>?,
        adType: AdFormat,
    ): List<RtbRequestImpressionTypes> =
        configuredImpressionTypes
            ?: if (adType == AdFormat.REWARDED) listOf(RtbRequestImpressionTypes.VIDEO)
            else listOf(RtbRequestImpressionTypes.BANNER)

    val jurisdiction get() = privacyState.jurisdictionZone

    private val creativeApiKeys: Map<String, List<Int>>?
    val creativeApiValues: Map<String, List<Int>>?

    init {
        // Both maps come from the same configs grouped by key, one keeping primaryValue and the
        // other secondaryValue; both stay null when creativeApis is null.
        creativeApiKeys = creativeApis?.groupCreativeApis { it.primaryValue }
        creativeApiValues = creativeApis?.groupCreativeApis { it.secondaryValue }
    }

    /**
     * Duplicates are removed per key and first-seen order is kept, e.g. configs (k,1), (k,1),
     * (k,2) give k -> [1, 2].
     */
    private fun List<AdProviderConfig>.groupCreativeApis(select: (AdProviderConfig) -> Int): Map<String, List<Int>> =
        groupBy { it.key }
            .mapValues { (_, values) -> values.map(select).distinct() }

    val creativeApiKeysOrNull: Map<String, List<Int>>?
        get() = creativeApiKeys

    val ibaPlacementMode get() = ibaMode

    val platform = "android"

    val osName get() = "android"

    /**
     * Formatted anew on each read, with day and month unpadded, so the fifth of March gives 5.3
     * followed by the four-digit year.
     */
    val currentDate: String
        get() = SimpleDateFormat("d.M.yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime())

    val languageCode = Locale.getDefault().language

    /**
     * Generated once per instance, so every read from the same provider returns the same ID.
     */
    val requestId = UUID.randomUUID().toString()

    val hardware = Build.HARDWARE

    val manufacturer = Build.MANUFACTURER

    val model = Build.MODEL

    val osVersion = Build.VERSION.RELEASE

    /**
     * Blocking lookup of the country code through the persistence service, so it must stay off the
     * main thread.
     */
    @get:WorkerThread
    val deviceInfo: String
        get() = getUserCountryCodeBlocking(persistenceService)

    val userIdValue: String? get() = userInfo.userId.value

    val sdkVersion = "3.2.1"

    val userAgent = Renderers.getVersion()

    val supportedMimeTypes = listOf("video/mp4")

    open val vastProtocols: IntArray =
        intArrayOf(
            VastProtocol.PROTOCOL_VAST_1_0.id,
            VastProtocol.PROTOCOL_VAST_1_0_WRAPPER.id,
            VastProtocol.PROTOCOL_VAST_2_0.id,
            VastProtocol.PROTOCOL_VAST_2_0_WRAPPER.id,
            VastProtocol.PROTOCOL_VAST_3_0.id,
            VastProtocol.PROTOCOL_VAST_3_0_WRAPPER.id,
            VastProtocol.PROTOCOL_VAST_4_0.id,
            VastProtocol.PROTOCOL_VAST_4_0_WRAPPER.id,
            VastProtocol.PROTOCOL_VAST_4_1.id,
            VastProtocol.PROTOCOL_VAST_4_1_WRAPPER.id,
            VastProtocol.PROTOCOL_VAST_4_2.id,
            VastProtocol.PROTOCOL_VAST_4_2_WRAPPER.id,
        )

    /**
     * Null unless the IBA check passes and the network's frequencyCap is positive; a cap of 0 or
     * less also gives null.
     */
    val priceFloor: Int? get() {
        val status = privacyState.ibaStatus(
            adNetworkName,
        )

        var priceFloor: Int? = null

        if (isIbaPlacement && status.isIbaAllowed) {
            val cap = privacyState.ibaConfig(stackId = adNetworkName).frequencyCap
            if (cap > 0) priceFloor = cap
        }

        return priceFloor
    }

    val isConsentPassed get() = privacyState.verificationResult == VerificationResult.PASSED

    val ccpaFlag get() = privacyInfo.ccpaFlag

    val ccpaOptOut get() = privacyInfo.ccpaOptOut.value

    // 0 when interest-based ads are allowed for this placement, 1 otherwise
    val ibaMode: Int get() {
        val status = privacyState.ibaStatus(
            adNetworkName,
        )

        return if (isIbaPlacement && status.isIbaAllowed) 0 else 1
    }

    /**
     * Also true when advertisingInfo is null, since only an explicit true from isLimitAdTracking
     * makes it false.
     */
    val isNotConsented get() = configStore.advertisingInfo?.isLimitAdTracking != true

    // Network operator is the MCC (first three digits) followed by the MNC
    fun getMccMnc(context: Context): String? {
        val networkOperator =
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperator
        // An empty operator string yields null; parsing to Int drops leading zeros, so operator
        // 310026 gives 310-26, and a non-empty value shorter than three characters or with
        // non-digits throws.
        return networkOperator.takeIf { it.isNotEmpty() }?.let {
            val mcc = it.substring(0, 3).toInt()
            val mnc = it.substring(3).toInt()
            "$mcc-$mnc"
        }
    }

    fun getPackageName2(context: Context) =
        context.packageName

    fun getScreenHeight(context: Context?) =
        context.getScreenSize().height

    fun getScreenWidth(context: Context?) =
        context.getScreenSize().width

    fun getAppDensity(context: Context) =
        context.getScreenDensity()

    /**
     * Uses the same IBA check as ibaMode; when it passes, returns the configured bidderKey in
     * upper case, or null if no key is set.
     */
    val upperCaseKey: String? get() {
        val status = privacyState.ibaStatus(
            adNetworkName,
        )

        var upperKey: String? = null

        if (isIbaPlacement && status.isIbaAllowed) {
            upperKey = privacyState.ibaConfig(stackId = adNetworkName).bidderKey?.uppercase()
        }

        return upperKey
    }

    /**
     * E.g. package com.example.app with INTERSTITIAL gives com.example.app_interstitial_android.
     */
    fun getBundleKey(context: Context, adType: AdFormat) =
        "${context.packageName}_${adType.name.lowercase()}_${platform}"

    /**
     * The null placeholder is filtered out, so the array has the three MRAID ids, plus 7 as a
     * fourth entry when omEnabled.
     */
    fun getMraidApis(omEnabled: Boolean): IntArray =
        arrayOf(
            VastProtocol.API_MRAID1.id,
            VastProtocol.API_MRAID2.id,
            VastProtocol.API_MRAID3.id,
            if (omEnabled) 7 else null // Open Measurement API, only when enabled
        ).filterNotNull().toIntArray()

    /**
     * Empty string when privacy handling is off; otherwise the stored consent string, which is
     * null when advertising info is absent.
     */
    val consentString get() = if (adNetworkName != null && privacyState.isPrivacyEnabled)
        configStore.advertisingInfo?.consentString else ""

    open val extension: Map<String, Any> = rtbImpressionExtension.orEmpty()

    /**
     * Any failure while reading package info becomes null.
     */
    fun getAppVersionName(context: Context): String? = try {
        context.packageManager
            .getPackageInfo(context.packageName, 0)
            ?.versionName
    } catch (_: Throwable) {
        null
    }

    fun getUserAgentString(context: Context?): String =
        WebSettings.getDefaultUserAgent(context)

    /**
     * Reverses the dot-separated segments, e.g. com.example.app becomes app.example.com.
     */
    fun getAppNameFromPackage(context: Context): String =
        context.packageName.split(".").reversed().joinToString(".")

    fun getAppLabel(context: Context): String {
        val info = context.applicationInfo
        val labelRes = info.labelRes
        // A label resource id of 0 means there is no resource, so the non-localized label is used,
        // or an empty string when that is missing too.
        return if (labelRes == 0) {
            info.nonLocalizedLabel?.toString().orEmpty()
        } else context.getString(labelRes)
    }

    private fun AdFormat.isFullScreenAdType() = this == AdFormat.INTERSTITIAL || this == AdFormat.REWARDED

    private fun AdFormat.isRewardedType() = this == AdFormat.REWARDED

    fun isFullScreenAdType(adType: AdFormat) =
        if (adType.isFullScreenAdType()) 1 else 0

    fun isRewardedType(adType: AdFormat) =
        if (adType.isRewardedType()) 1 else 0

    fun isNotRewarded(adType: AdFormat) =
        !adType.isRewardedType()

    /**
     * Masks out the size bits; LARGE and XLARGE map to 5, small and normal to 4.
     */
    fun getScreenLayoutCategory(context: Context): Int =
        if ((context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            5 else 4

    fun getConnectionType(context: Context): Int {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network or no capabilities gives 0; cellular is checked before Wi-Fi, so a
        // network reporting both gives 3.
        val network = cm.activeNetwork ?: return 0
        val caps = cm.getNetworkCapabilities(network) ?: return 0

        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
            else -> 0
        }
    }

    fun getGdprConsentString(context: Context): String? {
        // Any jurisdiction other than GDPR, or no consent value yet, returns null without touching
        // preferences.
        if(privacyInfo.userConsent.value?.jurisdiction != UserConsent.Jurisdiction.GDPR)
            return null
        return PreferenceManager
            .getDefaultSharedPreferences(context)
            .getStringSafe("IABTCF_TCString", null)
    }

    fun getUsPrivacyString(context: Context): String? {
        // Returns null until the CCPA opt-out flag has a value; after that, the stored US privacy
        // string is returned, or null if it is absent.
        val ccpa = privacyInfo.ccpaOptOut.value ?: return null
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getStringSafe("IABUSPrivacy_String", null)
    }

    fun getBidderIdMap(
        jurisdictionZone: PrivacyRegulation,
        bidders: Map<String, RtbBidderPayload>,
    ): Map<String, Int>? =
        if (privacyState.jurisdictionZone == jurisdictionZone) {
            bidders.entries
                .mapNotNull { (_, bidder) ->
                    bidder.networkId?.let { networkId ->
                        val status = privacyState.ibaStatus(networkId)
                        networkId to if (isIbaPlacement && status.isIbaAllowed) 1 else 0
                    }
                }
                .toMap()
        } else null

    /**
     * Gives the same array as getMraidApis for the same flag.
     */
    fun mraidApisWithOm(omEnabled: Boolean): IntArray = arrayOf(
        VastProtocol.API_MRAID1.id,
        VastProtocol.API_MRAID2.id,
        VastProtocol.API_MRAID3.id,
        if (omEnabled) 7 else null // Open Measurement API, only when enabled
    ).filterNotNull().toIntArray()
}
