/*
 * Converts Impression to and from a JSON object with Moshi, mapping the keys id, banner, video,
 * tagid, instl, rwdd, bidfloor and ext onto its eight properties. fromJson accepts keys in any
 * order, hands each value to a per-type adapter, and records in a bit mask which keys it has seen.
 * If every key was present, it calls the primary constructor; otherwise it calls Kotlin's
 * default-arguments constructor through reflection, so missing properties get their declared
 * defaults. toJson writes all eight keys in a fixed order.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ImpressionJsonAdapter(moshi: Moshi) : JsonAdapter<Impression>() {

    /**
     * selectName returns a key's index in this list, and fromJson's branch numbers and mask bits
     * depend on that index, so the order must stay the same.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "banner",
        "video",
        "tagid",
        "instl",
        "rwdd",
        "bidfloor",
        "ext"
    )

    /**
     * id and tagid share this adapter.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")

    private val bannerAdapter: JsonAdapter<Banner?> = moshi.adapter(Banner::class.java, emptySet(), "banner")

    private val videoAdapter: JsonAdapter<Video?> = moshi.adapter(Video::class.java, emptySet(), "video")

    /**
     * instl and rwdd share this adapter.
     */
    private val integerAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "isInterstitial")

    private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "bidFloor")

    /**
     * ext is read as a map from String to Any, so nested JSON objects arrive as maps, which
     * Impression.extMapOfMap then picks out.
     */
    private val mapAdapter: JsonAdapter<MutableMap<String, Any>?> = moshi.adapter(
        Types.newParameterizedType(
            MutableMap::class.java, String::class.java, Any::class.javaObjectType
        ), emptySet(), "extensionMap"
    )

    /**
     * Holds the reflective constructor after its first lookup. If two threads race on first use,
     * each may look it up, and both store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<Impression>? = null

    override fun fromJson(reader: JsonReader): Impression {
        var id: String? = null
        var banner: Banner? = null
        var video: Video? = null
        var tagId: String? = null
        var isInterstitial: Int? = null
        var isRewarded: Int? = null
        var bidFloor: Double? = null
        var extensionMap: MutableMap<String, Any>? = null
        // All bits start set, and bit i is cleared when key i is read. For example, reading only
        // id and ext clears bits 0 and 7, which gives 0xFFFFFF7E.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Keys not in options are skipped along with their values, so extra JSON
                    // fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // An explicit JSON null still clears the bit, so the property is set to null
                    // rather than taking its default.
                    id = stringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 0).inv()
                }

                1 -> {
                    banner = bannerAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }

                2 -> {
                    video = videoAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }

                3 -> {
                    tagId = stringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }

                4 -> {
                    isInterstitial = integerAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }

                5 -> {
                    isRewarded = integerAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }

                6 -> {
                    bidFloor = doubleAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 6).inv()
                }

                7 -> {
                    extensionMap = mapAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 7).inv()
                }
            }
        }
        reader.endObject()
        // All eight fields were read, so no defaults are needed
        if (mask0 == 0xffffff00.toInt()) {
            return Impression(
                id,
                banner,
                video,
                tagId,
                isInterstitial,
                isRewarded,
                bidFloor,
                extensionMap
            )
        }
        // This constructor takes the mask, whose set bits mark parameters that should take their
        // defaults, plus a trailing marker parameter.
        val localConstructor: Constructor<Impression> = this.constructorRef ?: Impression::class.java.getDeclaredConstructor(
            String::class.java,
            Banner::class.java,
            Video::class.java,
            String::class.java,
            Int::class.javaObjectType,
            Int::class.javaObjectType,
            Double::class.javaObjectType,
            MutableMap::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        )
            .also { this.constructorRef = it }
        // The final null fills the marker parameter.
        return localConstructor.newInstance(
            id,
            banner,
            video,
            tagId,
            isInterstitial,
            isRewarded,
            bidFloor,
            extensionMap,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: Impression?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        // A null property is handed to the adapter as null, and the writer's serializeNulls
        // setting decides whether the key is written or dropped.
        this.stringAdapter.toJson(writer, value_.id)
        writer.name("banner")
        this.bannerAdapter.toJson(writer, value_.banner)
        writer.name("video")
        this.videoAdapter.toJson(writer, value_.video)
        writer.name("tagid")
        this.stringAdapter.toJson(writer, value_.tagId)
        writer.name("instl")
        this.integerAdapter.toJson(writer, value_.isInterstitial)
        writer.name("rwdd")
        this.integerAdapter.toJson(writer, value_.isRewarded)
        writer.name("bidfloor")
        this.doubleAdapter.toJson(writer, value_.bidFloor)
        writer.name("ext")
        this.mapAdapter.toJson(writer, value_.extensionMap)
        writer.endObject()
    }

    /**
     * Gives a fixed label for debugging output.
     */
    override fun toString(): String = StringBuilder(32).append("GeneratedJsonAdapter(").append("Impression").append(')').toString()
}
