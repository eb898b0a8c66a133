/*
 * Reads and writes Banner as a JSON object keyed by "format", "w", "h", "api", "pos" and "battr".
 * fromJson collects each key into a local. It then builds Banner through the primary constructor
 * or, when "battr" was absent, through Kotlin's defaults constructor found by reflection and
 * cached in constructorRef. The int mask links the two paths: its set bits tell that constructor
 * which parameters take their declared defaults.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class BannerJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Banner>() {
    /**
     * Index order here fixes the when branches in fromJson: 0 is format and 5 is battr.
     */
    private val options: JsonReader.Options  =
        JsonReader.Options.of("format", "w", "h", "api", "pos", "battr")
    private val formatListAdapter: JsonAdapter<List<BannerFormat>> =
        moshi.adapter<List<BannerFormat>>(Types.newParameterizedType(List::class.java, BannerFormat::class.java), emptySet(), "format")
    /**
     * One Int adapter serves w, h and pos.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "width")
    private val intListAdapter: JsonAdapter<List<Int>> =
        moshi.adapter<List<Int>>(Types.newParameterizedType(List::class.java, Int::class.javaObjectType), emptySet(), "api")

    @Volatile
    private var constructorRef: Constructor<Banner>? = null

    /**
     * Required keys are w, h and pos: a null value throws at once, and an absent key throws after
     * endObject. The keys format, api and battr may be null or absent.
     */
    override fun fromJson(reader: JsonReader): Banner {
        reader.beginObject()
        // bit 5 cleared when "battr" was read
        var mask = -1
        var format: List<BannerFormat>? = null
        var width: Int? = null
        var height: Int? = null
        var api: List<Int>? = null
        var positionOnScreen: Int? = null
        var blockedCreativeAttributes: List<Int>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 ->
                    format = formatListAdapter.fromJson(reader)
                1 ->
                    width = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("width", "w", reader)
                2 ->
                    height = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("height", "h", reader)
                3 ->
                    api = intListAdapter.fromJson(reader)
                4 ->
                    positionOnScreen = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("positionOnScreen", "pos", reader)
                5 -> {
                    blockedCreativeAttributes = intListAdapter.fromJson(reader)
                    // An explicit "battr": null still clears the bit, so null is passed directly,
                    // which matches the default.
                    mask = mask and 0x20.inv()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The mask is -1 with only bit 5 cleared when every defaulted parameter was read. JSON
        // with all six keys gives 0xFFFFFFDF and takes this path, while JSON without "battr" keeps
        // -1 and falls through.
        if (mask == 0x20.inv()) {
            return Banner(
                format = format,
                width = width ?: throw Util.missingProperty("width", "w", reader),
                height = height ?: throw Util.missingProperty("height", "h", reader),
                api = api,
                positionOnScreen = positionOnScreen ?: throw Util.missingProperty("positionOnScreen", "pos", reader),
                blockedCreativeAttributes = blockedCreativeAttributes
            )
        }
        // Some defaults were not read; use the synthetic defaults constructor.
        val localConstructor: Constructor<Banner> = this.constructorRef
            ?: Banner::class.java.getDeclaredConstructor(
                List::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                List::class.java,
                Int::class.javaPrimitiveType,
                List::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Required fields are still checked before the call. The mask -1 makes
        // blockedCreativeAttributes take its default null, and the last argument fills the marker
        // slot.
        return localConstructor.newInstance(
            format,
            width ?: throw Util.missingProperty("width", "w", reader),
            height ?: throw Util.missingProperty("height", "h", reader),
            api,
            positionOnScreen ?: throw Util.missingProperty("positionOnScreen", "pos", reader),
            blockedCreativeAttributes,
            mask,
            null
        )
    }

    /**
     * Writes every key in a fixed order, including null lists; whether those nulls appear in the
     * output depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: Banner?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("format")
        formatListAdapter.toJson(writer, value.format)
        writer.name("w")
        intAdapter.toJson(writer, value.width)
        writer.name("h")
        intAdapter.toJson(writer, value.height)
        writer.name("api")
        intListAdapter.toJson(writer, value.api)
        writer.name("pos")
        intAdapter.toJson(writer, value.positionOnScreen)
        writer.name("battr")
        intListAdapter.toJson(writer, value.blockedCreativeAttributes)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Banner)"
}
