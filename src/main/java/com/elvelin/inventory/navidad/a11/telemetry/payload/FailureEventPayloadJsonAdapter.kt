/*
 * Reads and writes FailureEventPayload as a JSON object keyed by short names. fromJson matches
 * each key to an index through selectName and stores the value in a local. Whenever it reads a
 * parameter that has a Kotlin default, it also clears that parameter's bit in an int mask. After
 * the object ends, the mask decides between calling the primary constructor directly and calling
 * the synthetic default-arguments constructor, which is looked up once by reflection and cached in
 * constructorRef. toJson writes every property under its key in a fixed order, and properties of
 * the same type share one sub-adapter.
 */
package com.elvelin.inventory.navidad.a11.telemetry.payload

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class FailureEventPayloadJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FailureEventPayload>() {

    /**
     * Order matters: selectName returns the position of the matched key in this list. Index 0 is
     * eI and 10 is d, matching both the when branches in fromJson and the bit numbers used in the
     * mask.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "eI",
        "sN",
        "aK",
        "sV",
        "aId",
        "aV",
        "uI",
        "cCF",
        "pPI",
        "fR",
        "d",
    )

    /**
     * Shared by every non-null String property (eventId, appKey, sdkVersion, appId, appVersion,
     * userId). The "eventId" argument is only the field name passed with the lookup and does not
     * restrict the adapter's use.
     */
    private val eventIdAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "eventId",
    )

    private val sequenceNumberAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.java,
        emptySet(),
        "sequenceNumber",
    )

    /**
     * Shared by countryCode and publisherProvidedId; fromJson does not null-check its result, so a
     * null it returns is stored as is.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "countryCode",
    )

    private val failReasonAdapter: JsonAdapter<FailReason> = moshi.adapter(
        FailReason::class.java,
        emptySet(),
        "failReason",
    )

    /**
     * Built with MutableMap because Kotlin's Map and MutableMap both map to java.util.Map at
     * runtime.
     */
    private val dataAdapter: JsonAdapter<Map<String, String>?> = moshi.adapter(
        Types.newParameterizedType(
            MutableMap::class.java,
            String::class.java,
            String::class.java,
        ),
        emptySet(),
        "data",
    )

    @Volatile
    private var constructorRef: Constructor<FailureEventPayload>? = null

    override fun fromJson(reader: JsonReader): FailureEventPayload {
        // Starts with all bits set, meaning "use the default" for every parameter. Reading a
        // defaulted property clears its bit, so the bits that remain set tell the synthetic
        // constructor which defaults to apply.
        var mask = -1

        // Each local stays null until its key is read; a repeated key overwrites the earlier
        // value.
        var eventId: String? = null
        var sequenceNumber: Long? = null
        var appKey: String? = null
        var sdkVersion: String? = null
        var appId: String? = null
        var appVersion: String? = null
        var userId: String? = null
        var countryCode: String? = null
        var publisherProvidedId: String? = null
        var failReason: FailReason? = null
        var data: Map<String, String>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for a non-null property throws unexpectedNull instead
                    // of falling back to the default.
                    eventId = eventIdAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "eventId",
                            "eI",
                            reader,
                        )
                    // Bit 0 is cleared only after a non-null eventId was stored, which is what
                    // lets the direct-construction branch use eventId!!.
                    mask = mask and (1 shl 0).inv()
                }

                1 -> {
                    // Properties 1 to 6 have no default, so they never touch the mask; if one is
                    // absent, missingProperty throws after the object ends.
                    sequenceNumber = sequenceNumberAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "sequenceNumber",
                            "sN",
                            reader,
                        )
                }

                2 -> {
                    appKey = eventIdAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("appKey", "aK", reader)
                }

                3 -> {
                    sdkVersion = eventIdAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("sdkVersion", "sV", reader)
                }

                4 -> {
                    appId = eventIdAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("appId", "aId", reader)
                }

                5 -> {
                    appVersion = eventIdAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("appVersion", "aV", reader)
                }

                6 -> {
                    userId = eventIdAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("userId", "uI", reader)
                }

                7 -> {
                    // Nullable with a default: an explicit null still clears bit 7 and is passed
                    // on as null, which equals the default anyway.
                    countryCode = nullableStringAdapter.fromJson(reader)
                    mask = mask and (1 shl 7).inv()
                }

                8 -> {
                    publisherProvidedId = nullableStringAdapter.fromJson(reader)
                    mask = mask and (1 shl 8).inv()
                }

                9 -> {
                    // A JSON null here throws rather than falling back to the BAD_REQUEST default;
                    // bit 9 is cleared only after a non-null value, which backs failReason!!
                    // below.
                    failReason = failReasonAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("failReason", "fR", reader)
                    mask = mask and (1 shl 9).inv()
                }

                10 -> {
                    // Nullable as well, so a JSON null is stored and clears bit 10 just as a
                    // present map does.
                    data = dataAdapter.fromJson(reader)
                    mask = mask and (1 shl 10).inv()
                }

                -1 -> {
                    // selectName returns -1 for keys not in options; both the name and its value,
                    // however nested, are skipped, so unknown keys are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // The mask equals this value only when bits 0, 7, 8, 9 and 10 are all cleared: ~(1 + 128 +
        // 256 + 512 + 1024) = ~1921 = -1922. Every defaulted property was then present, so all
        // arguments can be passed explicitly and no reflection is needed.
        return if (mask == (1 shl 0 or
                    (1 shl 7) or
                    (1 shl 8) or
                    (1 shl 9) or
                    (1 shl 10)).inv()
        ) {
            // mask = -1922
            FailureEventPayload(
                eventId = eventId!!,
                sequenceNumber = sequenceNumber ?: throw Util.missingProperty(
                    "sequenceNumber",
                    "sN",
                    reader,
                ),
                appKey = appKey ?: throw Util.missingProperty("appKey", "aK", reader),
                sdkVersion = sdkVersion ?: throw Util.missingProperty(
                    "sdkVersion",
                    "sV",
                    reader,
                ),
                appId = appId ?: throw Util.missingProperty("appId", "aId", reader),
                appVersion = appVersion ?: throw Util.missingProperty(
                    "appVersion",
                    "aV",
                    reader,
                ),
                userId = userId ?: throw Util.missingProperty("userId", "uI", reader),
                countryCode = countryCode,
                publisherProvidedId = publisherProvidedId,
                failReason = failReason!!,
                data = data,
            )
        } else {
            // Reached when at least one defaulted key was absent. For example, JSON without "d"
            // leaves bit 10 set, so the mask is not -1922. The synthetic constructor takes the
            // eleven properties, the mask and a marker argument.
            val localConstructor: Constructor<FailureEventPayload> =
                constructorRef ?: FailureEventPayload::class.java.getDeclaredConstructor(
                    String::class.java, // eventId
                    Long::class.javaPrimitiveType, // sequenceNumber
                    String::class.java, // appKey
                    String::class.java, // sdkVersion
                    String::class.java, // appId
                    String::class.java, // appVersion
                    String::class.java, // userId
                    String::class.java, // countryCode
                    String::class.java, // publisherProvidedId
                    FailReason::class.java, // failReason
                    Map::class.java, // data
                    Int::class.javaPrimitiveType, // mask
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).apply {
                    // Stores the constructor so later calls skip getDeclaredConstructor.
                    constructorRef = this
                }

            // Absent defaulted values, eventId and failReason included, are passed as null; their
            // set bits make the constructor substitute the defaults. Bits 1 to 6 also stay set,
            // but those parameters have no default and are checked for null before the call. The
            // final null fills the marker slot.
            localConstructor.newInstance(
                eventId,
                sequenceNumber ?: throw Util.missingProperty("sequenceNumber", "sN", reader),
                appKey ?: throw Util.missingProperty("appKey", "aK", reader),
                sdkVersion ?: throw Util.missingProperty("sdkVersion", "sV", reader),
                appId ?: throw Util.missingProperty("appId", "aId", reader),
                appVersion ?: throw Util.missingProperty("appVersion", "aV", reader),
                userId ?: throw Util.missingProperty("userId", "uI", reader),
                countryCode,
                publisherProvidedId,
                failReason,
                data,
                mask,
                null,
            )
        }
    }

    /**
     * Writes all eleven keys in options order whatever their values. Null countryCode,
     * publisherProvidedId or data are handed to their adapters as null.
     */
    override fun toJson(writer: JsonWriter, value: FailureEventPayload?) {
        // Throws before beginObject, so nothing is written for a null payload.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()

        writer.name("eI")
        // The shared String adapter writes each non-null String property, mirroring how fromJson
        // reads them.
        eventIdAdapter.toJson(writer, value.eventId)

        writer.name("sN")
        sequenceNumberAdapter.toJson(writer, value.sequenceNumber)

        writer.name("aK")
        eventIdAdapter.toJson(writer, value.appKey)

        writer.name("sV")
        eventIdAdapter.toJson(writer, value.sdkVersion)

        writer.name("aId")
        eventIdAdapter.toJson(writer, value.appId)

        writer.name("aV")
        eventIdAdapter.toJson(writer, value.appVersion)

        writer.name("uI")
        eventIdAdapter.toJson(writer, value.userId)

        writer.name("cCF")
        nullableStringAdapter.toJson(writer, value.countryCode)

        writer.name("pPI")
        nullableStringAdapter.toJson(writer, value.publisherProvidedId)

        writer.name("fR")
        failReasonAdapter.toJson(writer, value.failReason)

        writer.name("d")
        dataAdapter.toJson(writer, value.data)

        writer.endObject()
    }

    /**
     * Names the payload type this adapter handles when the adapter is printed.
     */
    override fun toString(): String = "GeneratedJsonAdapter(FailureEventPayload)"
}
