/*
 * Converts LifecycleEventPayload to and from a JSON object with short keys such as "eI" for
 * eventId and "sN" for sequenceNumber, using Moshi. Reading collects each field into a local,
 * tracks which optional parameters appeared in a bitmask, and then builds the object in one of two
 * ways. If every optional parameter was present, it calls the primary constructor. Otherwise it
 * calls a reflectively found default-argument constructor, which is cached in constructorRef.
 * Writing emits all seventeen keys in a fixed order, using the same delegate adapters.
 */
package com.elvelin.inventory.navidad.a11.telemetry.payload

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class LifecycleEventPayloadJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LifecycleEventPayload>() {
  /**
   * The position of each key here is the index selectName returns, so the when branches in
   * fromJson depend on this exact order, and so do the mask bits 2–8 and 14–16. Inserting or
   * reordering a key shifts every later branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("eI", "sN", "dM", "aU", "nI",
      "aAI", "fR", "aI", "d", "aK", "sV", "aId", "aV", "uI", "v", "cCF", "pPI")

  /**
   * Shared by the six non-null String fields: eventId, appKey, sdkVersion, appId, appVersion and
   * userId.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "eventId")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "sequenceNumber")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "durationMillis")

  /**
   * Shared by the seven nullable String fields; none of them reject a JSON null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "adUnit")

  private val adInfoAdapter: JsonAdapter<LifecycleAdInfoPayload?> =
      moshi.adapter(LifecycleAdInfoPayload::class.java, emptySet(), "adInfo")

  private val dataAdapter: JsonAdapter<LifecycleEventDataPayload?> =
      moshi.adapter(LifecycleEventDataPayload::class.java, emptySet(), "data")

  /**
   * Looked up on the first read that lacks an optional parameter, then reused. Two threads racing
   * may each look it up, but they store the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<LifecycleEventPayload>? = null

  override fun fromJson(reader: JsonReader): LifecycleEventPayload {
    var eventId: String? = null
    var sequenceNumber: Long? = null
    var durationMillis: Long? = null
    var adUnit: String? = null
    var sdkAdapter: String? = null
    var adAdapterId: String? = null
    var failReason: String? = null
    var adInfo: LifecycleAdInfoPayload? = null
    var data: LifecycleEventDataPayload? = null
    var appKey: String? = null
    var sdkVersion: String? = null
    var appId: String? = null
    var appVersion: String? = null
    var userId: String? = null
    var variant: String? = null
    var countryCode: String? = null
    var publisherProvidedId: String? = null
    // One cleared bit per optional parameter that was present in the JSON
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // An index of -1 means the name is not in options.
      when (reader.selectName(options)) {
        // A JSON null here throws at once; a key that never appears is caught later by
        // missingProperty.
        0 -> eventId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventId", "eI",
            reader)
        1 -> sequenceNumber = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "sequenceNumber", "sN", reader)
        2 -> {
          durationMillis = nullableLongAdapter.fromJson(reader)
          // The cleared bit matches the parameter's position in the constructor. It is cleared
          // even when the value read is null, so an explicit JSON null overrides the Kotlin
          // default.
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          adUnit = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          sdkAdapter = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          adAdapterId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          failReason = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          adInfo = adInfoAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        8 -> {
          data = dataAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 8).inv()
        }
        9 -> appKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appKey", "aK",
            reader)
        10 -> sdkVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sdkVersion",
            "sV", reader)
        11 -> appId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appId", "aId",
            reader)
        12 -> appVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appVersion",
            "aV", reader)
        13 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "uI",
            reader)
        14 -> {
          variant = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 14).inv()
        }
        15 -> {
          countryCode = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 15).inv()
        }
        16 -> {
          publisherProvidedId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 16).inv()
        }
        -1 -> {
          // Unknown keys are dropped together with their whole value, including nested objects, so
          // newer payload fields do not break reading.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffe3e03 is all ones except bits 2–8 and 14–16, the ten optional parameters. For example,
    // if "dM" were absent, bit 2 would stay set, so the mask would differ and the else branch
    // would run.
    if (mask0 == 0xfffe3e03.toInt()) {
      // Every optional parameter was present, so the primary constructor is called directly
      return LifecycleEventPayload(
          eventId = eventId ?: throw Util.missingProperty("eventId", "eI", reader),
          sequenceNumber = sequenceNumber ?: throw Util.missingProperty("sequenceNumber", "sN",
              reader),
          durationMillis = durationMillis,
          adUnit = adUnit,
          sdkAdapter = sdkAdapter,
          adAdapterId = adAdapterId,
          failReason = failReason,
          adInfo = adInfo,
          data = data,
          appKey = appKey ?: throw Util.missingProperty("appKey", "aK", reader),
          sdkVersion = sdkVersion ?: throw Util.missingProperty("sdkVersion", "sV", reader),
          appId = appId ?: throw Util.missingProperty("appId", "aId", reader),
          appVersion = appVersion ?: throw Util.missingProperty("appVersion", "aV", reader),
          userId = userId ?: throw Util.missingProperty("userId", "uI", reader),
          variant = variant,
          countryCode = countryCode,
          publisherProvidedId = publisherProvidedId
      )
    } else {
      // Missing optional parameters take their defaults through the synthetic constructor
      val localConstructor: Constructor<LifecycleEventPayload> = this.constructorRef ?:
          LifecycleEventPayload::class.java.getDeclaredConstructor(String::class.java,
          Long::class.javaPrimitiveType, Long::class.javaObjectType, String::class.java,
          String::class.java, String::class.java, String::class.java,
          LifecycleAdInfoPayload::class.java, LifecycleEventDataPayload::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // The lookup matches the 17 parameter types, plus the Int mask and the marker that
          // Kotlin adds to constructors with default arguments.
          this.constructorRef = it }
      // Parameters whose mask bit is still 1 get their declared default; the value passed for
      // them, null here, is ignored. The trailing null fills the marker slot.
      return localConstructor.newInstance(
          eventId ?: throw Util.missingProperty("eventId", "eI", reader),
          sequenceNumber ?: throw Util.missingProperty("sequenceNumber", "sN", reader),
          durationMillis,
          adUnit,
          sdkAdapter,
          adAdapterId,
          failReason,
          adInfo,
          data,
          appKey ?: throw Util.missingProperty("appKey", "aK", reader),
          sdkVersion ?: throw Util.missingProperty("sdkVersion", "sV", reader),
          appId ?: throw Util.missingProperty("appId", "aId", reader),
          appVersion ?: throw Util.missingProperty("appVersion", "aV", reader),
          userId ?: throw Util.missingProperty("userId", "uI", reader),
          variant,
          countryCode,
          publisherProvidedId,
          mask0,
          null
      )
    }
  }

  /**
   * A null value is rejected rather than written as JSON null; nullSafe() is the way to allow it.
   */
  override fun toJson(writer: JsonWriter, value: LifecycleEventPayload?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("eI")
    stringAdapter.toJson(writer, value.eventId)
    writer.name("sN")
    longAdapter.toJson(writer, value.sequenceNumber)
    writer.name("dM")
    // When a nullable field is null, whether its key appears in the output depends on the writer's
    // serializeNulls setting. Without serializeNulls, a later read leaves the key absent, so the
    // field takes its default, which may not be null.
    nullableLongAdapter.toJson(writer, value.durationMillis)
    writer.name("aU")
    nullableStringAdapter.toJson(writer, value.adUnit)
    writer.name("nI")
    nullableStringAdapter.toJson(writer, value.sdkAdapter)
    writer.name("aAI")
    nullableStringAdapter.toJson(writer, value.adAdapterId)
    writer.name("fR")
    nullableStringAdapter.toJson(writer, value.failReason)
    writer.name("aI")
    adInfoAdapter.toJson(writer, value.adInfo)
    writer.name("d")
    dataAdapter.toJson(writer, value.data)
    writer.name("aK")
    stringAdapter.toJson(writer, value.appKey)
    writer.name("sV")
    stringAdapter.toJson(writer, value.sdkVersion)
    writer.name("aId")
    stringAdapter.toJson(writer, value.appId)
    writer.name("aV")
    stringAdapter.toJson(writer, value.appVersion)
    writer.name("uI")
    stringAdapter.toJson(writer, value.userId)
    writer.name("v")
    nullableStringAdapter.toJson(writer, value.variant)
    writer.name("cCF")
    nullableStringAdapter.toJson(writer, value.countryCode)
    writer.name("pPI")
    nullableStringAdapter.toJson(writer, value.publisherProvidedId)
    writer.endObject()
  }

  /**
   * Gives a fixed name for debugging; 43 is only the StringBuilder's starting capacity.
   */
  public override fun toString(): String = buildString(43) {
    append("GeneratedJsonAdapter(").append("LifecycleEventPayload").append(')') }
}
