/*
 * Builds one OpenRTB-style bid request by mutating a single RtbRequest held by the builder, with
 * each with* method filling or replacing one section and returning the builder for chaining. Calls
 * depend on order: withPrivacyFlags edits the device map only if withDevice already ran, and it
 * edits an existing regulations map in place, while withRegulations replaces that map outright.
 * getRequest hands back the same request object, so later with* calls still change it.
 */
package app.rtb.notification

import app.rtb.creative.CreativeSize
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbRequestImpressionTypes
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.Banner
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.BannerFormat
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.Impression
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbRequest
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.Video
import com.elvelin.inventory.navidad.core.common.GoogleBiddingRequestCache
import com.elvelin.inventory.navidad.core.common.mapOfNonNull
import privacy.PrivacyRegulation

class RtbRequestBuilder {

    /**
     * The one request instance that every with* method mutates and getRequest returns.
     */
    private var request = RtbRequest()

    fun withRequestId(requestId: String?) = apply {
        request.id = requestId
    }

    fun withPrivacyFlags(
        childDirected: Boolean,
        trackingAuthorized: Boolean,
        doNotSell: Boolean,
    ) = apply {
        request.apply {
            // Any single restricting condition sets the flag. For example, childDirected=false,
            // trackingAuthorized=true and doNotSell=true still gives 1.
            val privacyFlag = if (childDirected || !trackingAuthorized || doNotSell) {
                1
            } else {
                0
            }
            // Skipped when withDevice has not run yet, so dnt and lmt are only overridden if the
            // device map already exists. A later withDevice would overwrite them again.
            device?.apply {
                put("dnt", privacyFlag)
                put("lmt", privacyFlag)
                // The advertising id is dropped for child-directed or untracked users but kept
                // when only doNotSell is set.
                if (childDirected || !trackingAuthorized) {
                    remove("ifa")
                }
            }

            // Keeps any other keys that withRegulations already stored, and only creates a new map
            // holding just coppa when none exists.
            regulations.let {
                if (it == null) {
                    val regulations = hashMapOf<String, Any?>()
                    regulations["coppa"] = if (childDirected) 1 else 0
                    this.regulations = regulations
                } else {
                    it["coppa"] = if (childDirected) 1 else 0
                }
            }
        }
    }

    fun withApp(
        appBundle: String?,
        appDomain: String?,
        appName: String?,
        publisherName: String?,
        publisherDomain: String?,
        version: String?,
    ) = apply {
        request.apply {
            // Each call replaces the whole app section. The bundle value fills both id and bundle.
            app = mapOfNonNull(
                "id" to appBundle,
                "bundle" to appBundle,
                "domain" to appDomain,
                "name" to appName,
                "publisher" to mapOfNonNull(
                    "name" to publisherName,
                    "domain" to publisherDomain,
                ),
                "ver" to version
            )
        }
    }

    fun withDevice(
        deviceType: Int,
        doNotTrack: Int,
        limitAdTracking: Int,
        screenHeightInPx: Int,
        screenWidthInPx: Int,
        ppi: Int,
        hwv: String?,
        identifierForAdvertising: String?,
        js: Int,
        language: String?,
        make: String?,
        model: String?,
        operatingSystem: String?,
        osv: String?,
        ua: String?,
        connectionType: Int,
        userCountry: String?,
        pxRatio: Float,
    ) = apply {
        request.apply {
            // Copied into a mutable map so withPrivacyFlags can later put dnt/lmt and remove ifa.
            device = mapOfNonNull(
                "os" to operatingSystem,
                "ifa" to identifierForAdvertising,
                "hwv" to hwv,
                "h" to screenHeightInPx,
                "w" to screenWidthInPx,
                "ppi" to ppi,
                "js" to js,
                "connectiontype" to connectionType,
                "language" to language,
                "dnt" to doNotTrack,
                "lmt" to limitAdTracking,
                "ua" to ua,
                "devicetype" to deviceType,
                "geo" to mapOf("country" to userCountry),
                "osv" to osv,
                "model" to model,
                "make" to make,
                "pxratio" to pxRatio
            ).toMutableMap()
        }
    }

    fun withExtension(
        installedApps: List<String>?,
        uid: String?,
        paidUserFlag: Int?,
        appBundle: String?,
        libraryVersion: String?,
        rendererVersion: String?,
        gdprConsentsForBidders: Map<String, Int>?,
        lgpdConsentsForBidders: Map<String, Int>?,
        devicePlatform: String?,
        selectionId: Long?,
        vastProtocolSupport: Map<String, List<Int>>?,
        mraidProtocolSupport: Map<String, List<Int>>?,
    ) = apply {
        val extension = hashMapOf<String, Any?>()
        // Each call replaces the whole request extension.
        extension["elvelin"] = mapOfNonNull(
            "installedapps" to installedApps,
            "uid" to uid,
            "iap" to paidUserFlag,
            "o7AppId" to appBundle,
            "platform" to devicePlatform,
            "libraryVersion" to libraryVersion,
            "rendererVersion" to rendererVersion,
            "bidExpiry" to GoogleBiddingRequestCache.lastFetchTime.takeIf { it >= 0 },
            "gdprconsents" to gdprConsentsForBidders,
            "lgpdconsents" to lgpdConsentsForBidders,
            "sI" to selectionId?.toString(),
            "bSVAs" to vastProtocolSupport,
            "bSBAs" to mraidProtocolSupport
        )

        if (GoogleBiddingRequestCache.isReady) {
            extension["prebid"] = mapOf("debug" to true)
        }
        request.extension = extension
    }

    fun withImpression(
        impId: String?,
        creativeSize: CreativeSize,
        isInterstitial: Int,
        isRewarded: Int,
        tagId: String?,
        bannerApi: IntArray?,
        bannerPositionOnScreen: Int,
        mimes: List<String>?,
        protocols: IntArray?,
        videoPositionOnScreen: Int,
        videoApi: IntArray?,
        ext: Map<String, Any>?,
        bidFloor: Double?,
        skippable: Boolean,
        impressionTypes: List<RtbRequestImpressionTypes>,
    ) = apply {
        // Replaces any earlier impressions with exactly one impression.
        request.impressions = mutableListOf(
            Impression(
                id = impId,
                banner = if (impressionTypes.contains(RtbRequestImpressionTypes.BANNER)) {
                    // A single format that matches the creative size.
                    val formats = arrayListOf(BannerFormat(creativeSize.width, creativeSize.height))
                    // Only isInterstitial == 1 counts as interstitial. For example, 0 or 2 both
                    // give isStatic = true.
                    val isStatic = isInterstitial != 1
                    Banner(
                        format = formats,
                        height = creativeSize.height,
                        width = creativeSize.width,
                        api = bannerApi?.asList(),
                        positionOnScreen = bannerPositionOnScreen,
                        enableBlockedCreativesList = isStatic
                    )
                } else null,
                video = if (impressionTypes.contains(RtbRequestImpressionTypes.VIDEO)) {
                    Video(
                        mimes = mimes?.toList(),
                        protocols = protocols?.toList(),
                        width = creativeSize.width,
                        height = creativeSize.height,
                        api = videoApi?.toList(),
                        positionOnScreen = videoPositionOnScreen,
                        skip = if (skippable) 1 else null,
                    )
                } else null,
                tagId = tagId,
                isInterstitial = isInterstitial,
                isRewarded = isRewarded,
                bidFloor = bidFloor,
                extensionMap = ext?.toMutableMap(),
            )
        )
    }

    fun withTestMode(
        isTestMode: Boolean,
    ) = apply {
        // False leaves any earlier test value unchanged rather than clearing it.
        if (isTestMode) {
            request.test = 1
        }
    }

    fun withMaxExchangeTime(
        maxExchangeTimeMillis: Int?,
    ) = apply {
        request.maxExchangeTimeMillis = maxExchangeTimeMillis
    }

    fun withOmid(
        omEnabled: Boolean,
        omidpn: String?,
        omidpv: String?,
    ) = apply {
        // When disabled, any previously set source is left as it was.
        if (omEnabled) {
            request.source = mapOfNonNull(
                "ext" to mapOfNonNull(
                    "omidpn" to omidpn,
                    "omidpv" to omidpv
                )
            )
        }
    }

    /**
     * Returns the live object, not a snapshot.
     */
    fun getRequest(): RtbRequest = request

    fun getImpressions() = request.impressions

    fun getDevice() = request.device


    @Suppress("HardCodedStringLiteral")
    fun withUser(
        yearOfBirth: Int?,
        gender: String?,
        iabTcfConsentString: String?
    ) = apply {

        // Always sent, even when empty, because no consent string was given.
        val extensionMap: HashMap<String, Any> = hashMapOf()
        if (iabTcfConsentString != null) {
            extensionMap["consent"] = iabTcfConsentString
        }
        request.user = mapOfNonNull(
            "yob" to yearOfBirth,
            "gender" to gender,
            "ext" to extensionMap
        )
    }

    fun withRegulations(
        jurisdictionZone: PrivacyRegulation,
        passedAgeGate: Boolean,
        iabUsPrivacyString: String?
    ) = apply {
        // A fresh map, so this replaces any coppa value written earlier by withPrivacyFlags. Call
        // withPrivacyFlags afterwards if its coppa must win.
        val regulations = HashMap<String, Any?>()
        val extension = HashMap<String, Any>()

        // Only GDPR and LGPD add a marker. Every other zone leaves the extension unchanged.
        when (jurisdictionZone) {
            PrivacyRegulation.DEFAULT,
            PrivacyRegulation.CCPA,
            PrivacyRegulation.COPPA,
            PrivacyRegulation.ROTW,
            PrivacyRegulation.NONE -> {
                // do nothing
            }
            PrivacyRegulation.GDPR -> {
                extension["GDPR".lowercase()] = 1
            }
            PrivacyRegulation.LGPD -> {
                extension["LGPD".lowercase()] = 1
            }
        }

        // Inverse of the gate: passing it gives coppa 0 and failing it gives 1.
        regulations["coppa"] = if (passedAgeGate) 0 else 1
        if (iabUsPrivacyString != null) {
            extension["us_privacy"] = iabUsPrivacyString
        }
        // ext is omitted when empty. For example, NONE with no US privacy string yields only
        // coppa, while GDPR yields ext = {gdpr=1}.
        if (extension.isNotEmpty()) {
            regulations["ext"] = extension
        }
        request.regulations = regulations
    }
}
