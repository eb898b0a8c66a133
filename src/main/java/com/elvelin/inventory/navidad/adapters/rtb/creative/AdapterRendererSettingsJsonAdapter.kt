/*
 * Reads and writes AdapterRendererSettings as a JSON object with four short keys, passing each
 * value to an adapter obtained from Moshi. fromJson collects the values and a bitmask of which
 * keys appeared. When all four are present it calls the primary constructor; otherwise it calls
 * the defaults constructor through reflection, so absent properties take their declared defaults.
 * toJson writes all four keys every time, nulls included.
 */
package com.elvelin.inventory.navidad.adapters.rtb.creative

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.time.Duration

class AdapterRendererSettingsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AdapterRendererSettings>() {
    /**
     * Order matters: selectName returns the position in this list, and those positions pick the
     * when branch and the mask bits 1, 2, 4 and 8.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("sCBA", "uSO", "sVDE", "iSA")
    private val nullableDurationAdapter: JsonAdapter<Duration?> =
        moshi.adapter(
            Duration::class.java,
            emptySet(),
            "showCloseButtonAfter",
        )
    /**
     * One adapter serves both uSO and sVDE, since both are non-null Booleans.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(
            Boolean::class.java,
            emptySet(),
            "useInlineInstall",
        )
    /**
     * Uses the boxed Boolean type so that a JSON null can be read for iSA.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(
            Boolean::class.javaObjectType,
            emptySet(),
            "isIgnoreSafeArea",
        )

    /**
     * Caches the reflected defaults constructor after its first lookup; Volatile makes the cached
     * reference visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<AdapterRendererSettings>? = null

    /**
     * a non-null implementation of toString()
     */
    override fun toString(): String = "GeneratedJsonAdapter(AdapterRendererSettings)"

    override fun fromJson(reader: JsonReader): AdapterRendererSettings {
        // These starting values are placeholders: when a key is missing, its mask bit stays set
        // and the constructor substitutes the declared default.
        var showCloseButtonAfter: Duration? = null
        var useInlineInstall: Boolean = false
        var isSkipDialogEnabled: Boolean = false
        var isIgnoreSafeArea: Boolean? = null
        // Each read property clears its bit; set bits tell the constructor which defaults to use.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for sCBA is stored as null and still clears the bit, so the
                    // 5-second default does not apply.
                    showCloseButtonAfter = nullableDurationAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }

                1 -> {
                    // An explicit JSON null here throws, naming the property and its key, instead
                    // of falling back to the default.
                    useInlineInstall = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("useInlineInstall", "uSO", reader)
                    mask0 = mask0 and 2.inv()
                }

                2 -> {
                    isSkipDialogEnabled = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("isSkipDialogEnabled", "sVDE", reader)
                    mask0 = mask0 and 4.inv()
                }

                3 -> {
                    isIgnoreSafeArea = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All four properties were present, so no defaults are needed.
        if (mask0 == -16) {
            return AdapterRendererSettings(
                showCloseButtonAfter = showCloseButtonAfter,
                useInlineInstall = useInlineInstall,
                isSkipDialogEnabled = isSkipDialogEnabled,
                isIgnoreSafeArea = isIgnoreSafeArea,
            )
        }
        // When a key was missing, e.g. only uSO, the mask is -14 with bit 2 still set. The
        // parameter list must match the defaults constructor: four property types, an int mask and
        // the marker type. A mismatch makes getDeclaredConstructor throw.
        val localConstructor: Constructor<AdapterRendererSettings> = this.constructorRef
            ?: AdapterRendererSettings::class.java.getDeclaredConstructor(
                Duration::class.java,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        // The trailing null fills the marker parameter.
        return localConstructor.newInstance(
            showCloseButtonAfter,
            useInlineInstall,
            isSkipDialogEnabled,
            isIgnoreSafeArea,
            mask0,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: AdapterRendererSettings?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Nulls are written out, so a value whose sCBA is null reads back as null rather than the
        // 5-second default.
        writer.beginObject()
        writer.name("sCBA")
        nullableDurationAdapter.toJson(writer, value_.showCloseButtonAfter)
        writer.name("uSO")
        booleanAdapter.toJson(writer, value_.useInlineInstall)
        writer.name("sVDE")
        booleanAdapter.toJson(writer, value_.isSkipDialogEnabled)
        writer.name("iSA")
        nullableBooleanAdapter.toJson(writer, value_.isIgnoreSafeArea)
        writer.endObject()
    }
}
