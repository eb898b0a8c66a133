/*
 * Reads and writes AdAdapterConfig as a JSON object whose keys are short codes, each mapped to one
 * constructor parameter. fromJson walks the object once and stores each recognized value in a
 * local. For every parameter that has a Kotlin default and whose key was read, it clears one bit
 * of an int mask, and it skips unknown keys. If every such bit was cleared it calls the primary
 * constructor directly; otherwise it calls Kotlin's synthetic defaults constructor through
 * reflection, passing the mask so that absent parameters take their defaults. toJson writes all 22
 * keys in a fixed order, so the order of options, the when branches and the toJson names must stay
 * aligned.
 */
package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AdAdapterConfigJsonAdapter(moshi: Moshi) : JsonAdapter<AdAdapterConfig>() {
    /**
     * selectName returns the position of the matched key in this list, and branch i of the when in
     * fromJson clears mask bit 1 shl i. For example, "fLPs" is index 8, fills customAgeSettings
     * and clears 0x100. Inserting or reordering codes shifts every later branch and bit.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("aC", "bRFIS", "bRIS", "aLTS", "aSTS", "ext", "fI", "fLs", "fLPs", "iBA", "p", "pT", "cCT", "nI", "aDS", "aT", "s", "eC", "vM", "tMAF", "active", "aF")

    /**
     * This adapter is shared by aC, fI and nI. At each use, the ?: throw turns a null result for a
     * JSON null into a JsonDataException that names the property and the key.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "acAdProviderId")

    /**
     * It is shared by the four timeout keys and is nullable. A JSON null is stored and still
     * clears the mask bit, so an explicit null overrides the default with null instead of falling
     * back to it.
     */
    private val timeoutAdapter: JsonAdapter<kotlin.time.Duration?> = moshi.adapter<kotlin.time.Duration?>(kotlin.time.Duration::class.java, emptySet(), "acBannerRefreshTimeout")

    /**
     * It is used for "ext", the only key whose branch touches no mask bit. The payload is
     * therefore a plain parameter on both constructor paths, and a missing key leaves it null.
     */
    private val payloadAdapter: JsonAdapter<RtbAdapterPayload?> = moshi.adapter<RtbAdapterPayload?>(RtbAdapterPayload::class.java, emptySet(), "ext")

    /**
     * It reads fLs as a list of strings. A JSON null throws, unlike the nullable map and string
     * adapters below.
     */
    private val filterListAdapter: JsonAdapter<List<String>> = moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "acFilterList")

    /**
     * The type is built from MutableMap so that Moshi resolves its map adapter for a map of string
     * maps. The value comes from key "fLPs" and may be null.
     */
    private val customAgeSettingsAdapter: JsonAdapter<Map<String, Map<String, String>>?> = moshi.adapter<Map<String, Map<String, String>>?> (Types.newParameterizedType(MutableMap::class.java,
        String::class.java, Types.newParameterizedType(MutableMap::class.java, String::class.java, String::class.java)
    ),emptySet(), "customAgeSettings")

    /**
     * It is resolved for primitive boolean and shared by iBA, aDS and active. A JSON null throws.
     * A missing key leaves the local at false, but the synthetic constructor ignores that
     * placeholder because the key's mask bit stays set.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType!!, emptySet(), "acIba")

    private val placementsAdapter: JsonAdapter<Map<String, String>?> = moshi.adapter<Map<String, String>?>(Types.newParameterizedType(MutableMap::class.java, String::class.java,
        String::class.java
    ), emptySet(), "acPlacements")

    /**
     * This nullable String adapter is reused for pT, cCT and vM, so those three keys accept JSON
     * null, unlike the keys read with stringAdapter.
     */
    private val priceTargetAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "acPriceTarget")

    private val adapterTypeAdapter: JsonAdapter<AdAdapterType?> = moshi.adapter<AdAdapterType?>(AdAdapterType::class.java, emptySet(), "acAdapterType")

    /**
     * This boxed Double adapter is shared by s, eC, tMAF and aF, so each of those keys keeps a
     * JSON null as null.
     */
    private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter<Double?>(Double::class.javaObjectType, emptySet(), "score")

    @Volatile
    private var constructorRef: Constructor<AdAdapterConfig>? = null

    /**
     * Each local starts as null or false. For parameters with defaults, these placeholders only
     * reach the object when their key was read, because otherwise the mask makes the synthetic
     * constructor substitute the default. A key repeated in the object overwrites the earlier
     * value and clears the same bit again.
     */
    override fun fromJson(reader: JsonReader): AdAdapterConfig {
        var acAdProviderId: String? = null
        var acBannerRefreshTimeout: kotlin.time.Duration? = null
        var acBannerReloadTimeout: kotlin.time.Duration? = null
        var acAdapterLoadTimeout: kotlin.time.Duration? = null
        var acAdapterShowTimeout: kotlin.time.Duration? = null
        var rtbPayload: RtbAdapterPayload? = null
        var acFactoryImplementation: String? = null
        var acFilterList: List<String>? = null
        var customAgeSettings: Map<String, Map<String, String>>? = null
        var acIba = false
        var acPlacements: Map<String, String>? = null
        var acPriceTarget: String? = null
        var acCreativeContentType: String? = null
        var acSDKId: String? = null
        var acAdapterType: AdAdapterType? = null
        var score: Double? = null
        var expectedCpm: Double? = null
        var valuationMethod: String? = null
        var tailMediationAdjustmentFactor: Double? = null
        var adjustmentFactor: Double? = null
        var dataSharingAllowed = false
        var active = false
        // A cleared bit marks a parameter with a default value that was read from the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A key that is not in options returns -1 and leaves the name unconsumed, which the -1
            // branch handles.
            when (reader.selectName(options)) {
                0 -> {
                    // aC must be a non-null string when present; a JSON null throws with the
                    // reader's path, the property name and the key.
                    acAdProviderId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("acAdProviderId", "aC", reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    acBannerRefreshTimeout = timeoutAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    acBannerReloadTimeout = timeoutAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    acAdapterLoadTimeout = timeoutAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    acAdapterShowTimeout = timeoutAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                // There is no mask bit for ext, so bit 0x20 stays set on every path, which is why
                // the all-present check below expects it to be set.
                5 -> rtbPayload = payloadAdapter.fromJson(reader)
                6 -> {
                    acFactoryImplementation = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("acFactoryImplementation", "fI", reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    acFilterList = filterListAdapter.fromJson(reader) ?: throw Util.unexpectedNull("acFilterList", "fLs", reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    customAgeSettings = customAgeSettingsAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    acIba = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("acIba", "iBA", reader)
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    acPlacements = placementsAdapter.fromJson(reader)
                    mask0 = mask0 and 0x400.inv()
                }
                11 -> {
                    acPriceTarget = priceTargetAdapter.fromJson(reader)
                    mask0 = mask0 and 0x800.inv()
                }
                12 -> {
                    // The cCT value goes through the nullable String adapter into the
                    // creativeContentType parameter.
                    acCreativeContentType = priceTargetAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1000.inv()
                }
                13 -> {
                    acSDKId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("acSDKId", "nI", reader)
                    mask0 = mask0 and 0x2000.inv()
                }
                14 -> {
                    dataSharingAllowed = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dataSharingAllowed", "aDS", reader)
                    mask0 = mask0 and 0x4000.inv()
                }
                15 -> {
                    acAdapterType = adapterTypeAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8000.inv()
                }
                16 -> {
                    score = doubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10000.inv()
                }
                17 -> {
                    expectedCpm = doubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20000.inv()
                }
                18 -> {
                    valuationMethod = priceTargetAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40000.inv()
                }
                19 -> {
                    tailMediationAdjustmentFactor = doubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80000.inv()
                }
                20 -> {
                    active = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("active", "active", reader)
                    mask0 = mask0 and 0x100000.inv()
                }
                21 -> {
                    adjustmentFactor = doubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x200000.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName is needed because selectName did not consume the unmatched name.
                    // skipValue then discards the whole value, including any nested object or
                    // array.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Clearing bits 0 through 21 from -1 gives -4194304. Bit 0x20 for ext is never cleared,
        // which adds 32, so -4194272 means all 21 keys with defaults were read. That is also why
        // the casts to String below hold: those locals were set non-null when their bits cleared.
        if (mask0 == -4194272) {
            // Every parameter with a default value was present, so the primary constructor is used
            return AdAdapterConfig(
                acAdProviderId = acAdProviderId as String,
                acBannerRefreshTimeout = acBannerRefreshTimeout,
                acBannerReloadTimeout = acBannerReloadTimeout,
                adapterLoadTimeout = acAdapterLoadTimeout,
                adapterShowTimeout = acAdapterShowTimeout,
                ext = rtbPayload,
                acFactoryImplementation = acFactoryImplementation as String,
                acFilterList = acFilterList as MutableList<String>,
                customAgeSettings = customAgeSettings,
                acIba = acIba,
                acPlacements = acPlacements,
                acPriceTarget = acPriceTarget,
                creativeContentType = acCreativeContentType,
                acSDKId = acSDKId as String,
                dataSharingAllowed = dataSharingAllowed,
                acAdapterType = acAdapterType,
                score = score,
                expectedCPM = expectedCpm,
                valuationMethod = valuationMethod,
                tailMediationAdjustmentFactor = tailMediationAdjustmentFactor,
                active = active,
                adjustmentFactor = adjustmentFactor
            )
        }
        // Some defaults apply: use the synthetic constructor that takes the mask of missing parameters
        val localConstructor: Constructor<AdAdapterConfig> = this.constructorRef ?: AdAdapterConfig::class.java.getDeclaredConstructor(
            String::class.java,
            kotlin.time.Duration::class.java,
            kotlin.time.Duration::class.java,
            kotlin.time.Duration::class.java,
            kotlin.time.Duration::class.java,
            RtbAdapterPayload::class.java,
            String::class.java,
            List::class.java,
            Map::class.java,
            Boolean::class.javaPrimitiveType,
            Map::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            Boolean::class.javaPrimitiveType,
            AdAdapterType::class.java,
            Double::class.javaObjectType,
            Double::class.javaObjectType,
            String::class.java,
            Double::class.javaObjectType,
            Boolean::class.javaPrimitiveType,
            Double::class.javaObjectType,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }
        // The trailing arguments are the mask, in which a set bit makes the constructor use that
        // parameter's default instead of the placeholder, and null for the
        // DefaultConstructorMarker slot. For example, if only aC, fI and fLs are absent, bits 0x1,
        // 0x40 and 0x80 stay set and those three take their defaults. Exceptions thrown by the
        // constructor arrive wrapped by reflection.
        return localConstructor.newInstance(
            acAdProviderId,
            acBannerRefreshTimeout,
            acBannerReloadTimeout,
            acAdapterLoadTimeout,
            acAdapterShowTimeout,
            rtbPayload,
            acFactoryImplementation,
            acFilterList,
            customAgeSettings,
            acIba,
            acPlacements,
            acPriceTarget,
            acCreativeContentType,
            acSDKId,
            dataSharingAllowed,
            acAdapterType,
            score,
            expectedCpm,
            valuationMethod,
            tailMediationAdjustmentFactor,
            active,
            adjustmentFactor,
            mask0,
            null
        )
    }

    /**
     * It writes every property under its short key, in options order, even when the value equals
     * its default. Whether keys with null values appear in the output follows the writer's
     * serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: AdAdapterConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("aC")
        stringAdapter.toJson(writer, value_.acAdProviderId)
        writer.name("bRFIS")
        timeoutAdapter.toJson(writer, value_.acBannerRefreshTimeout)
        writer.name("bRIS")
        timeoutAdapter.toJson(writer, value_.acBannerReloadTimeout)
        writer.name("aLTS")
        timeoutAdapter.toJson(writer, value_.adapterLoadTimeout)
        writer.name("aSTS")
        timeoutAdapter.toJson(writer, value_.adapterShowTimeout)
        writer.name("ext")
        payloadAdapter.toJson(writer, value_.ext)
        writer.name("fI")
        stringAdapter.toJson(writer, value_.acFactoryImplementation)
        writer.name("fLs")
        filterListAdapter.toJson(writer, value_.acFilterList)
        writer.name("fLPs")
        // customAgeSettings is written under fLPs, matching index 8 in options, so reading and
        // writing stay symmetric.
        customAgeSettingsAdapter.toJson(writer, value_.customAgeSettings)
        writer.name("iBA")
        booleanAdapter.toJson(writer, value_.acIba)
        writer.name("p")
        placementsAdapter.toJson(writer, value_.acPlacements)
        writer.name("pT")
        priceTargetAdapter.toJson(writer, value_.acPriceTarget)
        writer.name("cCT")
        priceTargetAdapter.toJson(writer, value_.creativeContentType)
        writer.name("nI")
        stringAdapter.toJson(writer, value_.acSDKId)
        writer.name("aDS")
        booleanAdapter.toJson(writer, value_.dataSharingAllowed)
        writer.name("aT")
        adapterTypeAdapter.toJson(writer, value_.acAdapterType)
        writer.name("s")
        doubleAdapter.toJson(writer, value_.score)
        writer.name("eC")
        doubleAdapter.toJson(writer, value_.expectedCPM)
        writer.name("vM")
        priceTargetAdapter.toJson(writer, value_.valuationMethod)
        writer.name("tMAF")
        doubleAdapter.toJson(writer, value_.tailMediationAdjustmentFactor)
        writer.name("active")
        booleanAdapter.toJson(writer, value_.active)
        writer.name("aF")
        doubleAdapter.toJson(writer, value_.adjustmentFactor)
        writer.endObject()
    }

    override fun toString(): String {
        // A capacity of 37 is the exact length of the result: 21 characters for
        // "GeneratedJsonAdapter(", 15 for "AdAdapterConfig" and 1 for ')'.
        return StringBuilder(37).run {
            append("GeneratedJsonAdapter(")
            append("AdAdapterConfig")
            append(')')
            toString()
        }
    }
}
