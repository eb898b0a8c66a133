/*
 * Collects the values an RTB bid request is filled from: constants fixed once per instance,
 * getters that query the privacy, persistence, advertising-info, user-profile and consent services
 * taken from the AppService at construction, and helpers that read device, app and network state
 * from a Context. Most getters are recomputed on every access, so they follow the services'
 * current state rather than a snapshot. gdprFlag, purposeConsentString, floorCentsOverride and
 * getBidderNetworkIds share one gate: the placement must be IBA and the provider's details for the
 * network must allow IBA. No call order is required.
 */
package app.rtb.params

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import androidx.preference.PreferenceManager
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbRequestImpressionTypes
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.core.common.getUserCountryCodeBlocking
import com.elvelin.sirius.api.UserConsent
import app.consent.ConsentState
import creative.CreativeUtils
import app.device.AdvertisingInfoProvider
import ads.mediation.AdType
import ads.mediation.CreativeApi
import ads.mediation.CreativeApiType
import felis.support.getStringSafe
import privacy.PrivacyCheckResult
import privacy.PrivacyRegulation
import renderer.RendererFactory
import ads.runtime.PersistenceService
import ads.runtime.UserTargeting
import app.ads2.AppService
import app.user.UserProfile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

open class RtbParameterProvider(
    appServices: AppService,
    private val adNetworkName: String,
    private val isIbaPlacement: Boolean,
    rtbImpressionExtension: Map<String, Any?>?,
    @JvmField val bidFloor: Double?,
    creativeApis: List<CreativeApi>?
) {
    /**
     * Service references are taken once at construction; the getters below query them again on
     * each access.
     */
    private val privacyProvider: UserTargeting = appServices.legislationService
    private val sdkConfig: PersistenceService = appServices.persistenceService
    private val consentStore: AdvertisingInfoProvider = appServices.appContextService.environmentInfo
    private val userState: UserProfile = appServices.publisherProvidedSignalsContext
    private val consentState: ConsentState = appServices.privacyService

    //Static parameters cache
    val schemaVersion ="1"
    private val platformName = "android"
    val bidCount = 1
    private val minImpressions = 1
    val omApiVersion = 7
    val timeoutMillis = 1500
    /**
     * Captured at construction, so a later locale change is not seen by language2.
     */
    private val language = Locale.getDefault().language
    /**
     * Random per instance, so every provider object carries its own session id.
     */
    val sessionId = UUID.randomUUID().toString()
    val sdkVersion = "3.2.4"
    val clientId = RendererFactory.getVersion()
    val supportedMimeTypes = listOf("video/mp4")
    open val vastProtocols = intArrayOf(
        CreativeApiType.PROTOCOL_VAST_1_0.value,
        CreativeApiType.PROTOCOL_VAST_1_0_WRAPPER.value,
        CreativeApiType.PROTOCOL_VAST_2_0.value,
        CreativeApiType.PROTOCOL_VAST_2_0_WRAPPER.value,
        CreativeApiType.PROTOCOL_VAST_3_0.value,
        CreativeApiType.PROTOCOL_VAST_3_0_WRAPPER.value,
        CreativeApiType.PROTOCOL_VAST_4_0.value,
        CreativeApiType.PROTOCOL_VAST_4_0_WRAPPER.value,
        CreativeApiType.PROTOCOL_VAST_4_1.value,
        CreativeApiType.PROTOCOL_VAST_4_1_WRAPPER.value,
        CreativeApiType.PROTOCOL_VAST_4_2.value,
        CreativeApiType.PROTOCOL_VAST_4_2_WRAPPER.value
    )
    /**
     * A null extension becomes an empty map, so readers never get null here.
     */
    open val extensionMap:Map<String, Any?> =rtbImpressionExtension ?: emptyMap<String, Any?>()
    /**
     * Groups banner API lists by network and flattens them, dropping duplicates in first-seen
     * order; for example, entries [3,5] and [5,6] for one network give [3,5,6]. Null input gives a
     * null map.
     */
    val primaryCreativeApis:Map<String, List<Int>>? = creativeApis
        ?.groupBy({ it.networkId }, { it.bannerApi })
        ?.mapValues { entry -> entry.value.flatten().toSet().toList() }
    /**
     * Same grouping as above, built from each entry's video API list.
     */
    val secondaryCreativeApis: Map<String, List<Int>>? = creativeApis
        ?.groupBy({ it.networkId }, { it.videoApi })
        ?.mapValues { entry -> entry.value.flatten().toSet().toList() }
    val sdkName = "exampleads"
    val sdkDomain = "exampleads.example"

    fun selectImpressionTypes(
        configuredImpressionTypes: List<RtbRequestImpressionTypes>?,
        adType: AdType
    ): List<RtbRequestImpressionTypes> {
        // A configured list wins even when empty; only null falls back to a default chosen by ad
        // type.
        return configuredImpressionTypes ?: when (adType) {
            AdType.REWARDED -> listOf(RtbRequestImpressionTypes.VIDEO)
            else -> listOf(RtbRequestImpressionTypes.BANNER)
        }
    }

    val jurisdictionZone: PrivacyRegulation get() = privacyProvider.getConsentLevel()

    val gdprFlag: Int get() = resolveGdprFlag()

    /**
     * Builds "MCC-MNC" from the operator code; an empty code gives null.
     */
    fun getMccMnc(context: Context): String? {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val networkOperator = tm.networkOperator
        return if (networkOperator!!.isNotEmpty()) {
            // Network Operator identity = MCC+MNC
            val mcc = networkOperator.substring(0, 3).toInt()
            // toInt drops leading zeros, so "310004" gives "310-4".
            val mnc = networkOperator.substring(3).toInt()
            "$mcc-$mnc"
        } else null
    }

    /**
     * Maps paidUser true to 1 and false to 0; an unknown value stays null.
     */
    val doNotSell: Int? get() = userState.paidUser.value?.let { if (it) 1 else 0 }

    fun getAppVersionCode(context: Context): Int {
        return CreativeUtils.getAppVersionCode(context)
    }

    fun getAppVersionName(context: Context): String? {
        // Any exception from the package lookup yields null instead of propagating.
        return runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)?.versionName
        }.getOrNull()
    }

    fun getAppNamespaceSuffix(context: Context): String {
        // Reverses the dot-separated segments, so "com.example.app" becomes "app.example.com".
        return context.packageName.split(".").reversed().joinToString(".")
    }

    fun getPackageName2(context: Context): String {
        return context.packageName
    }

    /**
     * Returns the consent state's childDirected value unchanged.
     */
    val ccpaConsent get() = consentState.childDirected

    fun getAppName(context: Context): String {
        return context.applicationInfo.run {
            // Uses the non-localized label when no label resource is set, or an empty string if
            // that is null too.
            if (labelRes == 0) {
                nonLocalizedLabel?.toString().orEmpty()
            } else {
                context.getString(labelRes)
            }
        }
    }

    fun isFullscreenAdType(adType: AdType) = when (adType) {
        AdType.INTERSTITIAL, AdType.REWARDED -> 1
        else -> 0
    }

    fun buildOmMraidApiList(omEnabled: Boolean): IntArray {
        // Always holds the three MRAID values and adds 7 only when omEnabled is true.
        return listOfNotNull(
            CreativeApiType.API_MRAID1.value,
            CreativeApiType.API_MRAID2.value,
            CreativeApiType.API_MRAID3.value,
            7.takeIf { omEnabled }
        ).toIntArray()
    }

    fun isRewardedType(adType: AdType) = when (adType) {
        AdType.REWARDED -> 1
        else -> 0
    }

    fun isNotRewarded(adType: AdType) = adType != AdType.REWARDED

    /**
     * False only when limit-ad-tracking is explicitly true; no cached info or a false flag gives
     * true.
     */
    val isConsentMissing: Boolean
        get() = consentStore.getCachedAdvertisingIdInfo()?.isLimitAdTrackingEnabled != true

    fun getUserAgent(context: Context?): String {
        return WebSettings.getDefaultUserAgent(context)
    }

    fun getUsPrivacyString(context: Context): String? {
        // No US Privacy String is sent while the doNotSell flag is unknown.
        if (consentState.doNotSellFlow.value == null) {
            return null
        }
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getStringSafe("IABUSPrivacy_String", null)
    }

    fun getBidderNetworkIds(jurisdictionZone: PrivacyRegulation, bidders: Map<String, RtbBidderPayload>): Map<String, Int>? {
        // Returns null when the current consent level differs from the requested zone.
        if (privacyProvider.getConsentLevel() != jurisdictionZone) return null

        // Bidders without a networkId are skipped; if two share an id, toMap keeps the last.
        return bidders.entries.mapNotNull { (_, payload) ->
            payload.networkId?.let { id ->
                val bidderDetails = privacyProvider.getDetails(id)
                // Each id maps to 1 only for an IBA placement whose bidder allows IBA, otherwise
                // 0.
                id to if (isIbaPlacement && bidderDetails.isIbaAllowed) 1 else 0
            }
        }.toMap()
    }

    val isPrivacyPassed: Boolean
        get() = privacyProvider.getConsentStatus() == PrivacyCheckResult.PASSED

    fun getGdprConsentString(context: Context): String? {
        // Reads the stored TCF string only under GDPR jurisdiction; any other or unknown
        // jurisdiction gives null.
        return when (consentState.userConsentFlow.value?.jurisdiction) {
            UserConsent.Jurisdiction.GDPR -> {
                val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                prefs.getStringSafe("IABTCF_TCString", null)
            }
            else -> null
        }
    }

    fun getNetworkConnectionType(context: Context): Int {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return 0
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return 0
        // Connection type codes: 3 cellular, 2 wifi, 0 unknown
        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
            else -> 0
        }
    }

    val currentDate: String get() {
        val currentTime = Calendar.getInstance().time
        // A new formatter is made per access; day and month have no leading zeros, joined by dots
        // with a four-digit year.
        val sdf = SimpleDateFormat("d.M.yyyy", Locale.getDefault())
        return sdf.format(currentTime)
    }

    val hardware: String get() = Build.HARDWARE

    val manufacturer: String get() = Build.MANUFACTURER

    val model: String get() = Build.MODEL

    val osName: String get() = "android"

    val osVersion: String get() = Build.VERSION.RELEASE

    fun getScreenSizeType(context: Context): Int {
        // Large and extra-large layouts both compare at or above the large size bucket.
        val isLargeScreen = (context.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
        // 5 for large screens, 4 otherwise
        return if (isLargeScreen) 5 else 4
    }

    val gdprConsent: Boolean? get() = consentState.doNotSellFlow.value

    /**
     * Inverted from the IBA gate: 0 when the placement is IBA and the network allows it, otherwise
     * 1.
     */
    fun resolveGdprFlag(): Int {
        val bidderDetails = privacyProvider.getDetails(adNetworkName)

        return when {
            isIbaPlacement && bidderDetails.isIbaAllowed -> 0
            else -> 1
        }
    }

    /**
     * Fetches the user country code from the persistence service anew on each access.
     */
    val sdkConfigKey: String get() = sdkConfig.getUserCountryCodeBlocking()

    fun getScreenWidth(context: Context?) = CreativeUtils.getScreenSize(context).width

    fun getScreenHeight(context: Context?) = CreativeUtils.getScreenSize(context).height

    val purposeConsentString: String? get() {
        val bidderDetails = privacyProvider.getDetails(adNetworkName)
        // Returns the uppercased gender from the network's demographics only under the IBA gate;
        // otherwise null.
        return if (isIbaPlacement && bidderDetails.isIbaAllowed){
            privacyProvider
                .getDemographics(adNetworkName)
                .gender
                ?.uppercase()
        }else {
            null
        }
    }

    val platform: String get() = platformName

    val deviceKey: String? get() = when {
        // With tracking allowed this is the cached advertising id, which is null when no info is
        // cached; otherwise an empty string.
        privacyProvider.isTrackingAllowed() -> consentStore.getCachedAdvertisingIdInfo()?.id
        else-> ""
    }

    fun buildOmMraidApis(omEnabled: Boolean): IntArray {
        // Yields the same list as buildOmMraidApiList.
        return listOfNotNull(
            CreativeApiType.API_MRAID1.value,
            CreativeApiType.API_MRAID2.value,
            CreativeApiType.API_MRAID3.value,
            7.takeIf { omEnabled }
        ).toIntArray()
    }

    /**
     * Returns the installed-apps list, or an empty list when it is unknown.
     */
    val optedInPurposes: List<String> get() = userState.installedApps.value ?: emptyList()

    fun buildPlacementKey(context: Context, adType: AdType): String {
        // For example, package "com.example.app" with a REWARDED ad gives
        // "com.example.app_rewarded_android".
        return "${context.packageName}_${adType.name.lowercase()}_$platformName"
    }

    val userId: String? get() = userState.userId.value

    val floorCentsOverride: Int? get() = run{
        // Under the IBA gate returns the year of birth when positive; zero or negative values, or
        // a failed gate, give null.
        val bidderDetails = privacyProvider.getDetails(adNetworkName)
        if (isIbaPlacement && bidderDetails.isIbaAllowed){
            privacyProvider
                .getDemographics(adNetworkName)
                .yearOfBirth
                .takeIf { it > 0 }
        }else {
            null
        }
    }

    /**
     * Always equals minImpressions, which is 1.
     */
    val maxImpressions: Int get() = minImpressions

    val language2: String get() = language

}
