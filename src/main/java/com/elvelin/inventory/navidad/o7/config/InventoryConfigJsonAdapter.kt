/*
 * Reads and writes InventoryConfig as a JSON object with ten short keys, handing each value to an
 * adapter obtained from Moshi. fromJson clears one bit of mask0 for every key it sees. When all
 * ten keys were seen, it calls the primary constructor directly. Otherwise it calls the synthetic
 * defaults constructor through reflection, so missing parameters take their Kotlin defaults.
 * toJson writes the same ten keys in a fixed order.
 */
package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.navidad.core.json.SkipInvalidElements
import java.lang.reflect.Constructor
import kotlin.time.Duration
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.`internal`.Util

internal class InventoryConfigJsonAdapter(moshi: Moshi) : JsonAdapter<InventoryConfig>() {
  /**
   * Positions here are the branch numbers in fromJson and the bit positions in mask0; reordering
   * the names changes which field each key fills.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("nAV",
      "aAV", "nFCRE", "tC", "rFIS", "rTIS", "v", "aIT", "aUs", "lastFetchedAt")

  /**
   * One adapter serves the nAV, aAV and v string fields.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "navidadVersion")

  private val booleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "nonFatalCrashReportingEnabled")

  private val telemetryConfigAdapter: JsonAdapter<TelemetryConfig?> =
      moshi.adapter(TelemetryConfig::class.java, emptySet(), "telemetryConfig")

  private val durationAdapter: JsonAdapter<Duration?> = moshi.adapter(Duration::class.java,
      emptySet(), "configRefreshInterval")

  private val adapterInitTypeAdapter: JsonAdapter<AdapterInitType> =
      moshi.adapter(AdapterInitType::class.java, emptySet(), "adapterInitType")

  /**
   * Passing the SkipInvalidElements qualifier makes Moshi pick the list adapter registered for
   * that annotation rather than a plain one.
   */
  private val adUnitListAdapter: JsonAdapter<List<AdUnit>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AdUnit::class.java),
      setOf(SkipInvalidElements()), "serializedConfigAdUnits")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(),
      "lastFetchedAt")

  /**
   * Looked up on the first decode that lacks a key and reused afterwards. Concurrent first calls
   * may each look it up, and each writes the same constructor.
   */
  @Volatile
  private var cachedConstructor: Constructor<InventoryConfig>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("InventoryConfig").append(')')
  }

  override fun fromJson(reader: JsonReader): InventoryConfig {
    var navidadVersion: String? = null
    var appVersion: String? = null
    var nonFatalCrashReportingEnabled: Boolean? = null
    var telemetryConfig: TelemetryConfig? = null
    var configRefreshInterval: Duration? = null
    var configRetryInterval: Duration? = null
    var variant: String? = null
    var adapterInitType: AdapterInitType? = null
    var serializedConfigAdUnits: List<AdUnit>? = null
    // This placeholder is passed when the key is absent; its bit stays set, so the constructor
    // replaces it with the current time.
    var lastFetchedAt: Long? = 0L
    // Starts with every bit set, and key i clears bit i. For JSON holding only nAV and aIT, the
    // mask ends as 0xffffff7e: bits 0 and 7 are cleared, while bits 1 to 6, 8 and 9 stay set and
    // so take their defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          navidadVersion = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          appVersion = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          nonFatalCrashReportingEnabled = booleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          telemetryConfig = telemetryConfigAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        // A present key with a null value still clears the bit, so null replaces the 60 minute
        // default; buildNavidAdConfig then applies its own fallback.
        4 -> {
          configRefreshInterval = durationAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          configRetryInterval = durationAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          variant = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        // The property is non-null, so an explicit null is rejected with an error naming both the
        // property and the JSON key. The list and lastFetchedAt follow the same rule.
        7 -> {
          adapterInitType = adapterInitTypeAdapter.fromJson(reader)
          if (adapterInitType == null) {
            throw Util.unexpectedNull("adapterInitType", "aIT",
                reader)
          }
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          serializedConfigAdUnits = adUnitListAdapter.fromJson(reader)
          if (serializedConfigAdUnits == null) {
            throw Util.unexpectedNull("serializedConfigAdUnits", "aUs", reader)
          }
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          lastFetchedAt = longAdapter.fromJson(reader)
          if (lastFetchedAt == null) {
            throw Util.unexpectedNull("lastFetchedAt", "lastFetchedAt", reader)
          }
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        else -> Unit
      }
    }
    reader.endObject()
    // 0xfffffc00 has exactly the low ten bits cleared, so this branch runs only when every key
    // appeared. The !! calls below cannot fail, because those bits clear only after the null
    // checks.
    if (mask0 == 0xfffffc00.toInt()) {
      return InventoryConfig (
          navidadVersion = navidadVersion,
          appVersion = appVersion,
          nonFatalCrashReportingEnabled = nonFatalCrashReportingEnabled,
          telemetryConfig = telemetryConfig,
          configRefreshInterval = configRefreshInterval,
          configRetryInterval = configRetryInterval,
          variant = variant,
          adapterInitType = adapterInitType!!,
          serializedConfigAdUnits = serializedConfigAdUnits!!,
          lastFetchedAt = lastFetchedAt!!
      )
    } else {
      // The synthetic constructor takes the ten parameters, then the mask and a marker. Each
      // parameter whose bit is still set is replaced by its declared default; for example, a null
      // adapterInitType becomes EAGER.
      val localConstructor: Constructor<InventoryConfig> = this.cachedConstructor
          ?: InventoryConfig::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, Boolean::class.javaObjectType, TelemetryConfig::class.java,
              Duration::class.java, Duration::class.java, String::class.java,
              AdapterInitType::class.java, List::class.java, Long::class.javaPrimitiveType,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.cachedConstructor = it }
      return localConstructor.newInstance(navidadVersion, appVersion, nonFatalCrashReportingEnabled,
          telemetryConfig, configRefreshInterval, configRetryInterval, variant, adapterInitType,
          serializedConfigAdUnits, lastFetchedAt, mask0, null)
    }
  }

  /**
   * A null value throws; writing a nullable config needs the adapter wrapped with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: InventoryConfig?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("nAV")
    stringAdapter.toJson(writer, value.navidadVersion)
    writer.name("aAV")
    stringAdapter.toJson(writer, value.appVersion)
    writer.name("nFCRE")
    booleanAdapter.toJson(writer, value.nonFatalCrashReportingEnabled)
    writer.name("tC")
    telemetryConfigAdapter.toJson(writer, value.telemetryConfig)
    writer.name("rFIS")
    durationAdapter.toJson(writer, value.configRefreshInterval)
    writer.name("rTIS")
    durationAdapter.toJson(writer, value.configRetryInterval)
    writer.name("v")
    stringAdapter.toJson(writer, value.variant)
    writer.name("aIT")
    adapterInitTypeAdapter.toJson(writer, value.adapterInitType)
    writer.name("aUs")
    // Writes the unfiltered list, so ad units with unknown types remain in stored JSON.
    adUnitListAdapter.toJson(writer, value.serializedConfigAdUnits)
    writer.name("lastFetchedAt")
    // Writing the timestamp keeps it unchanged across a save and reload.
    longAdapter.toJson(writer, value.lastFetchedAt)
    writer.endObject()
  }
}
