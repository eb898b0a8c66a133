/*
 * Converts PerformanceReport to and from JSON using the short keys a, iFl, oV, bN, bT and dM.
 * fromJson reads the keys in any order into nullable locals and hands each value to the Moshi
 * adapter for its type. It builds the report only after the object closes. toJson writes all six
 * keys in a fixed order. The three delegate adapters are made once from the supplied Moshi and are
 * shared by both directions.
 */
package com.elvelin.felis.core.performance

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```
 * NOTE: THIS FILE IS AUTO-GENERATED!!
 * ```
 */
class PerformanceReportJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PerformanceReport>() {

    /**
     * Each key's position here is the index that selectName returns below. Reordering the keys
     * means the when branches must change to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("a", "iFl", "oV", "bN", "bT", "dM")

    /**
     * Looked up with no qualifiers. The last argument is only the property name used in error
     * messages.
     */
    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java, emptySet(),
        "loadTimeMs")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
        "isFirstLaunch")

    /**
     * One String adapter serves all four text properties.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "osVersion")

    override fun fromJson(reader: JsonReader): PerformanceReport {
        // The locals start as null, so a key missing from the input can be told apart from one
        // that was read.
        var loadTimeMs: Float? = null
        var isFirstLaunch: Boolean? = null
        var osVersion: String? = null
        var buildNumber: String? = null
        var buildType: String? = null
        var deviceModel: String? = null
        reader.beginObject()
        // If a key appears twice, the later value overwrites the earlier one.
        while (reader.hasNext()) {
            // selectName matches the next key against options and yields its index, or -1 for a
            // key not in the list.
            when (reader.selectName(options)) {
                // An explicit JSON null for a required field fails at once, naming both the Kotlin
                // property and the JSON key.
                0 -> loadTimeMs = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("loadTimeMs",
                    "a", reader)
                1 -> isFirstLaunch = booleanAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("isFirstLaunch", "iFl", reader)
                2 -> osVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("osVersion",
                    "oV", reader)
                3 -> buildNumber = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("buildNumber",
                    "bN", reader)
                4 -> buildType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("buildType",
                    "bT", reader)
                5 -> deviceModel = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceModel",
                    "dM", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The skip also discards nested objects or arrays, so parsing resumes at the
                    // next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Any key never seen leaves its local null and throws missingProperty, checked in this
        // order. For example, {"a":1.5} fails on iFl.
        return PerformanceReport(
            loadTimeMs = loadTimeMs ?: throw Util.missingProperty("loadTimeMs", "a", reader),
            isFirstLaunch = isFirstLaunch ?: throw Util.missingProperty("isFirstLaunch", "iFl", reader),
            osVersion = osVersion ?: throw Util.missingProperty("osVersion", "oV", reader),
            buildNumber = buildNumber ?: throw Util.missingProperty("buildNumber", "bN", reader),
            buildType = buildType ?: throw Util.missingProperty("buildType", "bT", reader),
            deviceModel = deviceModel ?: throw Util.missingProperty("deviceModel", "dM", reader)
        )
    }

    /**
     * The adapter itself rejects null. Wrapping it with nullSafe() writes JSON null instead.
     */
    override fun toJson(writer: JsonWriter, value_: PerformanceReport?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Keys are written in declaration order, the same order as the read options.
        writer.name("a")
        floatAdapter.toJson(writer, value_.loadTimeMs)
        writer.name("iFl")
        booleanAdapter.toJson(writer, value_.isFirstLaunch)
        writer.name("oV")
        stringAdapter.toJson(writer, value_.osVersion)
        writer.name("bN")
        stringAdapter.toJson(writer, value_.buildNumber)
        writer.name("bT")
        stringAdapter.toJson(writer, value_.buildType)
        writer.name("dM")
        stringAdapter.toJson(writer, value_.deviceModel)
        writer.endObject()
    }

    override fun toString(): String =
        buildString {
            append("GeneratedJsonAdapter(").append("PerformanceReport").append(')')
        }
}
