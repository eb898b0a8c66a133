/*
 * Converts InitEventPayload to and from a JSON object whose keys are short codes such as "eI" or
 * "dIFA", one key per property. fromJson accepts keys in any order through a shared options table
 * and rejects JSON null for the seven non-null properties. It also records in a bit mask which
 * defaulted properties appeared. If every one of them appeared, it calls the constructor directly;
 * otherwise it calls a cached reflective constructor that takes the mask and applies defaults.
 * toJson writes all eighteen properties in a fixed order with the same codes, and both directions
 * use delegate adapters fetched once from the Moshi instance passed in.
 */
package com.elvelin.inventory.navidad.a11.telemetry.payload

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class InitEventPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<InitEventPayload>() {
    /**
     * The index of each key here is its branch number in fromJson's when, from "eI" at 0 to "dIFA"
     * at 17. Reordering or inserting a key therefore means renumbering the branches and the mask
     * bits together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("eI", "sN", "aK", "sV",
            "aId", "aV", "uI", "cCF", "pPI", "sSPS", "dMa", "dM", "dO", "dOV", "dW", "dH", "dL",
            "dIFA")

    /**
     * Shared by the seven String properties that must not be null: eventId, appKey, sdkVersion,
     * appId, appVersion and userId when reading, and the same ones when writing.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, kotlin.collections.emptySet(), "eventId")

    /**
     * Used only for sequenceNumber; fromJson turns a JSON null from it into unexpectedNull.
     */
    private val longAdapter: JsonAdapter<Long> =
            moshi.adapter(Long::class.java, kotlin.collections.emptySet(),
            "sequenceNumber")

    /**
     * Serves the nine nullable String properties from countryCode to advertisingId, where a JSON
     * null is kept as null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, kotlin.collections.emptySet(), "countryCode")

    /**
     * The boxed Integer type lets deviceWidth and deviceHeight hold null.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter(Int::class.javaObjectType, kotlin.collections.emptySet(), "deviceWidth")

    @Volatile
    private var constructorRef: Constructor<InitEventPayload>? = null

    /**
     * 38 is the exact length of "GeneratedJsonAdapter(InitEventPayload)": 21 plus 16 plus 1
     * characters.
     */
    override fun toString(): String = buildString(38) {
            append("GeneratedJsonAdapter(").append("InitEventPayload").append(')') }

    /**
     * Each local stays null until its key is read. For the nullable properties, a missing key and
     * an explicit JSON null therefore leave the same value, and only the mask tells them apart.
     */
    override fun fromJson(reader: JsonReader): InitEventPayload {
        var eventId: String? = null
        var sequenceNumber: Long? = null
        var appKey: String? = null
        var sdkVersion: String? = null
        var appId: String? = null
        var appVersion: String? = null
        var userId: String? = null
        var countryCode: String? = null
        var publisherProvidedId: String? = null
        var privacySettingPayloads: String? = null
        var deviceMake: String? = null
        var deviceModel: String? = null
        var deviceOs: String? = null
        var deviceOsVersion: String? = null
        var deviceWidth: Int? = null
        var deviceHeight: Int? = null
        var deviceLanguage: String? = null
        var advertisingId: String? = null
        // Bit i stays set while property i is absent, so the constructor uses its default value.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key is accepted: the later value overwrites the earlier one, and clearing
            // a bit again changes nothing.
            when (reader.selectName(options)) {
                // eventId must not be null yet has a default, so unlike the other non-null
                // properties it clears a bit, bit 0.
                0 -> {
                    eventId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventId",
                            "eI", reader)
                    mask = mask and 0x1.inv()
                }
                // Properties 1 to 6 have no default and no mask bit. A JSON null fails here at
                // once, while a missing key fails only after the object ends.
                1 -> sequenceNumber = longAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("sequenceNumber", "sN", reader)
                2 -> appKey = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("appKey", "aK", reader)
                3 -> sdkVersion = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("sdkVersion", "sV", reader)
                4 -> appId = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("appId", "aId", reader)
                5 -> appVersion = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("appVersion", "aV", reader)
                6 -> userId = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("userId", "uI", reader)
                // An explicit JSON null also clears the bit, so the property stays null instead of
                // taking its default; countryCode is index 7, so its bit is 0x80.
                7 -> {
                    countryCode = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x80.inv()
                }
                8 -> {
                    publisherProvidedId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x100.inv()
                }
                9 -> {
                    privacySettingPayloads = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x200.inv()
                }
                10 -> {
                    deviceMake = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x400.inv()
                }
                11 -> {
                    deviceModel = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x800.inv()
                }
                12 -> {
                    deviceOs = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x1000.inv()
                }
                13 -> {
                    deviceOsVersion = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x2000.inv()
                }
                14 -> {
                    deviceWidth = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0x4000.inv()
                }
                15 -> {
                    deviceHeight = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0x8000.inv()
                }
                16 -> {
                    deviceLanguage = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x10000.inv()
                }
                17 -> {
                    advertisingId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x20000.inv()
                }
                -1 -> {
                    // selectName does not consume a name it fails to match, so both the name and
                    // its value must be skipped before the next key can be read.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -262018 is -1 with bit 0 and bits 7 to 17 cleared, that is -2 minus 0x3FF80 (262016). It
        // means eventId and all eleven nullable keys appeared, so no default is needed.
        if (mask == -262018) {
            // The cast of eventId holds because bit 0 is cleared only after a non-null read. The
            // six other non-null values still need their missing-property checks.
            return InitEventPayload(eventId as String,
                    sequenceNumber ?: throw Util.missingProperty("sequenceNumber", "sN", reader),
                    appKey ?: throw Util.missingProperty("appKey", "aK", reader),
                    sdkVersion ?: throw Util.missingProperty("sdkVersion", "sV", reader),
                    appId ?: throw Util.missingProperty("appId", "aId", reader),
                    appVersion ?: throw Util.missingProperty("appVersion", "aV", reader),
                    userId ?: throw Util.missingProperty("userId", "uI", reader),
                    countryCode, publisherProvidedId, privacySettingPayloads,
                    deviceMake, deviceModel, deviceOs, deviceOsVersion, deviceWidth, deviceHeight,
                    deviceLanguage, advertisingId)
        }
        // Some defaulted properties were absent: use the synthetic constructor that fills them in.
        val localConstructor: Constructor<InitEventPayload> = this.constructorRef
                ?: InitEventPayload::class.java.getDeclaredConstructor(String::class.java,
                        Long::class.javaPrimitiveType, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
                        String::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The mask tells the constructor which arguments to replace with defaults, and the
        // trailing null fills the marker parameter. For example, with only "dIFA" absent the mask
        // is -262018 + 0x20000 = -130946. eventId can be null here only while bit 0 is still set,
        // and then its default replaces it.
        return localConstructor.newInstance(eventId,
                sequenceNumber ?: throw Util.missingProperty("sequenceNumber", "sN", reader),
                appKey ?: throw Util.missingProperty("appKey", "aK", reader),
                sdkVersion ?: throw Util.missingProperty("sdkVersion", "sV", reader),
                appId ?: throw Util.missingProperty("appId", "aId", reader),
                appVersion ?: throw Util.missingProperty("appVersion", "aV", reader),
                userId ?: throw Util.missingProperty("userId", "uI", reader),
                countryCode, publisherProvidedId, privacySettingPayloads,
                deviceMake, deviceModel, deviceOs, deviceOsVersion, deviceWidth, deviceHeight,
                deviceLanguage, advertisingId, mask, null)
    }

    /**
     * Writes every property under its key in options order, and nullable properties that are null
     * go to the writer as null values. Whether those nulls appear in the output depends on the
     * writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: InitEventPayload?) {
        // A null payload is refused rather than written as JSON null; wrapping this adapter with
        // nullSafe() handles null before this point.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("eI")
        stringAdapter.toJson(writer, value_.eventId)
        writer.name("sN")
        longAdapter.toJson(writer, value_.sequenceNumber)
        writer.name("aK")
        stringAdapter.toJson(writer, value_.appKey)
        writer.name("sV")
        stringAdapter.toJson(writer, value_.sdkVersion)
        writer.name("aId")
        stringAdapter.toJson(writer, value_.appId)
        writer.name("aV")
        stringAdapter.toJson(writer, value_.appVersion)
        writer.name("uI")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("cCF")
        nullableStringAdapter.toJson(writer, value_.countryCode)
        writer.name("pPI")
        nullableStringAdapter.toJson(writer, value_.publisherProvidedId)
        writer.name("sSPS")
        nullableStringAdapter.toJson(writer, value_.privacySettings)
        writer.name("dMa")
        nullableStringAdapter.toJson(writer, value_.deviceMake)
        writer.name("dM")
        nullableStringAdapter.toJson(writer, value_.deviceModel)
        writer.name("dO")
        nullableStringAdapter.toJson(writer, value_.deviceOs)
        writer.name("dOV")
        nullableStringAdapter.toJson(writer, value_.deviceOsVersion)
        writer.name("dW")
        nullableIntAdapter.toJson(writer, value_.deviceWidth)
        writer.name("dH")
        nullableIntAdapter.toJson(writer, value_.deviceHeight)
        writer.name("dL")
        nullableStringAdapter.toJson(writer, value_.deviceLanguage)
        writer.name("dIFA")
        nullableStringAdapter.toJson(writer, value_.advertisingId)
        writer.endObject()
    }
}
