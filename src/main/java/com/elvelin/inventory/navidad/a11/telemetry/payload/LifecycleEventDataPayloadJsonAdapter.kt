/*
 * Converts LifecycleEventDataPayload to and from a compact JSON object with abbreviated keys,
 * using Moshi. fromJson matches each key to its index in the options table, reads the value
 * through one of three shared nullable adapters, and clears that index's bit in a presence mask.
 * If all fourteen keys appeared, it calls the primary constructor. Otherwise it passes the mask to
 * the Kotlin defaults constructor, which it finds by reflection once and then caches. toJson
 * writes the same fourteen keys in the same order.
 */
package com.elvelin.inventory.navidad.a11.telemetry.payload

import java.lang.reflect.Constructor
import kotlin.collections.emptySet
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LifecycleEventDataPayloadJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LifecycleEventDataPayload>(){

    /**
     * A name's position in this list is both its branch number in fromJson and its bit in mask0,
     * so reordering the list would put values in the wrong fields; for example, "fP" is index 3
     * and clears bit 0x08.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("aSI",
            "aSeI", "cI", "fP", "aI", "wB", "eM", "dS", "flR", "fnR", "sC", "aII", "c", "eFP")

    /**
     * Because of javaObjectType the adapter is for boxed Long, so a JSON null reads as null; this
     * one instance also serves the aII field.
     */
    private val longAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
            emptySet(), "adSelectionId")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "adSelectorId")

    private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
            emptySet(), "floorPrice")

    /**
     * Volatile makes a constructor cached by one thread visible to others; concurrent first calls
     * may each look it up, which only repeats the work.
     */
    @Volatile
    private var constructorRef: Constructor<LifecycleEventDataPayload>? = null

    override fun fromJson(reader: JsonReader): LifecycleEventDataPayload {
        var adSelectionId: Long? = null
        var adSelectorId: String? = null
        var cI: String? = null
        var floorPrice: Double? = null
        var aI: String? = null
        var wB: String? = null
        var eM: String? = null
        var dS: String? = null
        var flR: String? = null
        var fnR: String? = null
        var sC: String? = null
        var aII: Long? = null
        var c: String? = null
        var eFP: Double? = null
        // Every bit starts set; a bit in the low fourteen that is still set after the loop means
        // that key was absent, so the field's default should apply.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown keys are skipped along with their values, so extra fields do not
                    // break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null still clears the bit, so null is passed on instead of
                    // the field's default.
                    adSelectionId = this.longAdapter.fromJson(reader)
                    mask0 = mask0 and 0x01.inv()
                }
                1 -> {
                    adSelectorId = this.stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x02.inv()
                }
                2 -> {
                    cI = this.stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x04.inv()
                }
                3 -> {
                    floorPrice = this.doubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x08.inv()
                }
                4 -> {
                    aI = this.stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    wB = this.stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    eM = this.stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    dS = this.stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    flR = this.stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    fnR = this.stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    sC = this.stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x400.inv()
                }
                11 -> {
                    aII = this.longAdapter.fromJson(reader)
                    mask0 = mask0 and 0x800.inv()
                }
                12 -> {
                    c = this.stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1000.inv()
                }
                13 -> {
                    eFP = this.doubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2000.inv()
                }
                else -> {
                }

            }
        }
        reader.endObject()
        // 0xFFFFC000 is the mask with all fourteen low bits cleared and the upper bits untouched;
        // if only "eM" was missing, mask0 is 0xFFFFC040 and the else branch runs.
        if (mask0 == 0xFFFFC000.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return LifecycleEventDataPayload(adSelectionId, adSelectorId, cI, floorPrice, aI, wB,
                    eM, dS, flR, fnR, sC, aII, c, eFP)
        } else {
            // Some fields were absent: use the synthetic defaults constructor with the presence mask
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<LifecycleEventDataPayload> = this.constructorRef ?:
            LifecycleEventDataPayload::class.java.getDeclaredConstructor(Long::class.javaObjectType,
                    String::class.java, String::class.java, Double::class.javaObjectType, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, Long::class.javaObjectType,
                    String::class.java, Double::class.javaObjectType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also {
                this.constructorRef = it
            }
            // Arguments are the fourteen values, then the mask, then a null for the marker
            // parameter; the constructor uses the default for each parameter whose bit is still
            // set.
            return localConstructor.newInstance(adSelectionId, adSelectorId, cI, floorPrice, aI, wB,
                    eM, dS, flR, fnR, sC, aII, c, eFP, mask0, null)
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: LifecycleEventDataPayload?
    ) {
        // Only non-null values are accepted; callers that need null must wrap the adapter with
        // nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // When the writer leaves out null values, those keys are missing on the next read, so
        // fromJson then uses the class's defaults for them instead of null.
        writer.name("aSI")
        this.longAdapter.toJson(writer, value_.adSelectionId)
        writer.name("aSeI")
        this.stringAdapter.toJson(writer, value_.adSelectorId)
        writer.name("cI")
        this.stringAdapter.toJson(writer, value_.cacherId)
        writer.name("fP")
        this.doubleAdapter.toJson(writer, value_.floorPrice)
        writer.name("aI")
        this.stringAdapter.toJson(writer, value_.auctionId)
        writer.name("wB")
        this.stringAdapter.toJson(writer, value_.winningBidder)
        writer.name("eM")
        this.stringAdapter.toJson(writer, value_.errorMessage)
        writer.name("dS")
        this.stringAdapter.toJson(writer, value_.displayStrategy)
        writer.name("flR")
        this.stringAdapter.toJson(writer, value_.filterReason)
        writer.name("fnR")
        this.stringAdapter.toJson(writer, value_.finishReason)
        writer.name("sC")
        this.stringAdapter.toJson(writer, value_.stopCondition)
        writer.name("aII")
        this.longAdapter.toJson(writer, value_.adapterInstanceId)
        writer.name("c")
        this.stringAdapter.toJson(writer, value_.context)
        writer.name("eFP")
        this.doubleAdapter.toJson(writer, value_.externalFloorPrice)
        writer.endObject()
    }

    override fun toString(): String {
        // 47 is exactly the length of "GeneratedJsonAdapter(LifecycleEventDataPayload)", so the
        // builder never has to grow.
        return buildString(47) {
            append("GeneratedJsonAdapter(")
            append("LifecycleEventDataPayload")
            append(')')
        }
    }
}
