/*
 * Converts AdCallConfig to and from JSON objects whose keys are short codes, using Moshi. fromJson
 * matches each key against the options table, reads its value with a per-type delegate adapter,
 * and records in a bitmask which properties appeared. The mask then decides between calling the
 * Kotlin constructor directly and calling the synthetic defaults constructor through reflection,
 * which is looked up once and cached in constructorRef. toJson writes the properties back under
 * the same codes in a fixed order. The delegate adapters are built once from the Moshi instance
 * given to the constructor and are shared by every call.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.o7.config.AdAdapterType
import java.lang.reflect.Constructor
import java.math.BigDecimal
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlin.time.Duration
import com.squareup.moshi.internal.Util

/**
 * The Moshi instance is used only while the fields below are initialised to obtain delegates; it
 * is not kept afterwards.
 */
@Suppress("unused")
class AdCallConfigJsonAdapter(moshi: Moshi) : JsonAdapter<AdCallConfig>() {
    /**
     * Order matters: selectName returns a key's position in this list, and fromJson's branches 0
     * to 14 and mask bits 0x1 to 0x4000 follow the same order, so adding or moving a key means
     * changing all three together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("nI", "aC", "aT", "fLs", "p", "fI",
        "aLTS", "mAS", "pP", "vM", "ext", "iBA", "aDS", "pT", "cCT")
    /**
     * Also reused for adCall and factoryImplementation, since all three are Strings.
     */
    private val networkIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "networkId")
    private val adapterTypeAdapter: JsonAdapter<AdAdapterType> = moshi.adapter(AdAdapterType::class.java,
        emptySet(), "adapterType")
    private val filterListAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(), "filterList")
    private val placementAdapter: JsonAdapter<Map<String, String>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            String::class.java), emptySet(), "placement")
    private val adapterLoadTimeoutAdapter: JsonAdapter<Duration> =
        moshi.adapter(Duration::class.java, emptySet(), "adapterLoadTimeout")
    private val maxAgeSecondsAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "maxAgeSeconds")
    private val pricePointAdapter: JsonAdapter<BigDecimal> =
        moshi.adapter(BigDecimal::class.java, emptySet(), "pricePoint")
    /**
     * Shared by valuationMethod, priceTarget and creativeContentType; none of these three reads
     * checks for null.
     */
    private val valuationMethodAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "valuationMethod")
    private val extAdapter: JsonAdapter<RtbAdapterPayload> =
        moshi.adapter(RtbAdapterPayload::class.java, emptySet(), "ext")
    /**
     * Shared by isIba and isDataSharingAllowed; the name argument only labels the lookup.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "isIba")
    /**
     * Filled by fromJson the first time a key is missing; volatile so other threads see the cached
     * constructor. Two threads racing may both look it up and each store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<AdCallConfig>? = null
    override fun fromJson(reader: JsonReader): AdCallConfig {
        // Starts with all 32 bits set; each key read clears its own bit, so after the loop any set
        // bit among the low 15 means that property was absent from the JSON.
        var mask0 = -1
        var networkId: String? = null
        var adCall: String? = null
        var adapterType: AdAdapterType? = null
        var filterList: List<String>? = null
        var placement: Map<String, String>? = null
        var factoryImplementation: String? = null
        var adapterLoadTimeout: Duration? = null
        var maxAgeSeconds: Int? = null
        var pricePoint: BigDecimal? = null
        var valuationMethod: String? = null
        var ext: RtbAdapterPayload? = null
        // These false starting values reach a constructor only when the key is absent, and then
        // the set mask bit makes the synthetic constructor use the declared default instead.
        var isIba: Boolean? = false
        var isDataSharingAllowed: Boolean? = false
        var priceTarget: String? = null
        var creativeContentType: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key seen twice overwrites the earlier value; its bit is already cleared, so
            // nothing else changes.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed, name and value, so the reader stays positioned at
                    // the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    networkId = networkIdAdapter.fromJson(reader)
                    // A JSON null for this key throws instead of leaving the field unset; fLs, p,
                    // fI, iBA and aDS follow the same rule, while aT, aLTS, mAS, pP, vM, ext, pT
                    // and cCT accept null.
                    if (networkId == null) {
                        throw Util.unexpectedNull("networkId", "nI", reader)
                    }
                    // Bit 0x1 belongs to nI; each later branch clears the next bit up, ending at
                    // 0x4000 for cCT.
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    adCall = networkIdAdapter.fromJson(reader)
                    if (adCall == null) {
                        throw Util.unexpectedNull("adCall", "aC", reader)
                    }
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    adapterType = adapterTypeAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    filterList = filterListAdapter.fromJson(reader)
                    if (filterList == null) {
                        throw Util.unexpectedNull("filterList", "fLs", reader)
                    }
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    placement = placementAdapter.fromJson(reader)
                    if (placement == null) {
                        throw Util.unexpectedNull("placement", "p", reader)
                    }
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    factoryImplementation = networkIdAdapter.fromJson(reader)
                    if (factoryImplementation == null) {
                        throw Util.unexpectedNull("factoryImplementation", "fI", reader)
                    }
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    adapterLoadTimeout = adapterLoadTimeoutAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    maxAgeSeconds = maxAgeSecondsAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    pricePoint = pricePointAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    valuationMethod = valuationMethodAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                10 -> {
                    ext = extAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000400.inv()
                }
                11 -> {
                    isIba = booleanAdapter.fromJson(reader)
                    if (isIba == null) {
                        throw Util.unexpectedNull("isIba", "iBA", reader)
                    }
                    mask0 = mask0 and 0x00000800.inv()
                }
                12 -> {
                    isDataSharingAllowed = booleanAdapter.fromJson(reader)
                    if (isDataSharingAllowed == null) {
                        throw Util.unexpectedNull("isDataSharingAllowed", "aDS", reader)
                    }
                    mask0 = mask0 and 0x00001000.inv()
                }
                13 -> {
                    priceTarget = valuationMethodAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00002000.inv()
                }
                14 -> {
                    creativeContentType = valuationMethodAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00004000.inv()
                }
            }
        }
        // The mask is only tested after the whole object, including its closing brace, has been
        // consumed.
        reader.endObject()
        // 0xffff8000 is the mask with bits 0x1 through 0x4000 all cleared, meaning all fifteen
        // keys were read, and the !! below hold because the null-checked keys threw earlier.
        // Example: JSON lacking only cCT leaves 0x4000 set, so mask0 is 0xffffc000 and the
        // reflective path runs.
        if (mask0 == 0xffff8000.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return AdCallConfig(
                networkId = networkId!!,
                adCall = adCall!!,
                adapterType = adapterType,
                filterList = filterList!!,
                placement = placement!!,
                factoryImplementation = factoryImplementation!!,
                adapterLoadTimeout = adapterLoadTimeout,
                maxAgeSeconds = maxAgeSeconds,
                pricePoint = pricePoint,
                valuationMethod = valuationMethod,
                ext = ext,
                isIba = isIba!!,
                isDataSharingAllowed = isDataSharingAllowed!!,
                priceTarget = priceTarget,
                creativeContentType = creativeContentType
            )
        }
        // Reflectively invoke the synthetic constructor for defaults
        val localConstructor: Constructor<AdCallConfig> = this.constructorRef ?:
        AdCallConfig::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            AdAdapterType::class.java, List::class.java, Map::class.java, String::class.java,
            Duration::class.java, Int::class.javaObjectType, BigDecimal::class.java, String::class.java,
            RtbAdapterPayload::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
            String::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // mask0 tells the synthetic constructor to substitute the declared default for each
        // still-set bit, so values passed for absent properties are ignored at those positions;
        // the trailing null fills the DefaultConstructorMarker slot.
        return localConstructor.newInstance(
        networkId,
        adCall,
        adapterType,
        filterList,
        placement,
        factoryImplementation,
        adapterLoadTimeout,
        maxAgeSeconds,
        pricePoint,
        valuationMethod,
        ext,
        isIba,
        isDataSharingAllowed,
        priceTarget,
        creativeContentType,
        mask0,
        null
        )
    }

    /**
     * Requires a non-null value and writes a key for every property, whether or not it holds a
     * value, in the same order as the options table.
     */
    override fun toJson(writer: JsonWriter, value_: AdCallConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("nI")
        networkIdAdapter.toJson(writer, value_.networkId)
        writer.name("aC")
        networkIdAdapter.toJson(writer, value_.adCall)
        writer.name("aT")
        adapterTypeAdapter.toJson(writer, value_.adapterType)
        writer.name("fLs")
        filterListAdapter.toJson(writer, value_.filterList)
        writer.name("p")
        placementAdapter.toJson(writer, value_.placement)
        writer.name("fI")
        networkIdAdapter.toJson(writer, value_.factoryImplementation)
        writer.name("aLTS")
        adapterLoadTimeoutAdapter.toJson(writer, value_.adapterLoadTimeout)
        writer.name("mAS")
        maxAgeSecondsAdapter.toJson(writer, value_.maxAgeSeconds)
        writer.name("pP")
        pricePointAdapter.toJson(writer, value_.pricePoint)
        writer.name("vM")
        valuationMethodAdapter.toJson(writer, value_.valuationMethod)
        writer.name("ext")
        extAdapter.toJson(writer, value_.ext)
        writer.name("iBA")
        booleanAdapter.toJson(writer, value_.isIba)
        writer.name("aDS")
        booleanAdapter.toJson(writer, value_.isDataSharingAllowed)
        writer.name("pT")
        valuationMethodAdapter.toJson(writer, value_.priceTarget)
        writer.name("cCT")
        valuationMethodAdapter.toJson(writer, value_.creativeContentType)
        writer.endObject()
    }

    /**
     * Capacity 34 equals the length of the produced text, GeneratedJsonAdapter(AdCallConfig).
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("AdCallConfig").append(')')
    }
}
