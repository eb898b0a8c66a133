/*
 * Decodes JSON arrays marked with @SkipInvalidElements one element at a time and drops elements
 * that fail to decode, instead of failing the whole list. The companion factory recognizes the
 * qualifier, checks that the target is a List, and builds this adapter around the element type's
 * adapter.
 */
package json.adapters

import app.logging.collectionLogger
import com.elvelin.inventory.navidad.core.json.SkipInvalidElements
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Types
import timber.log.Timber

class SkipInvalidListAdapter<T>(private val elementAdapter: JsonAdapter<T>) :
    JsonAdapter<List<T>>() {

    override fun fromJson(reader: JsonReader): List<T> {
        val result = mutableListOf<T>()
        reader.beginArray()
        while (reader.hasNext()) {
            // Reading the element as a raw value first moves the reader past the whole element, so
            // a later decode failure cannot leave the array half-consumed.
            val raw = reader.readJsonValue()
            try {
                val element = elementAdapter.fromJsonValue(raw)
                // Elements that decode to null are skipped as well.
                if (element != null) result.add(element)
            } catch (e: JsonDataException) {
                Timber.collectionLogger("conf").warn(
                    "[SkipInvalidElements] Dropping malformed list element: $raw",
                    e,
                )
            }
        }
        reader.endArray()
        return result
    }

    override fun toJson(writer: JsonWriter, value: List<T>?) {
        writer.beginArray()
        // A null list is written as an empty array.
        value?.forEach { elementAdapter.toJson(writer, it) }
        writer.endArray()
    }

    companion object {

        val factory: JsonAdapter.Factory =
            JsonAdapter.Factory { type, annotations, moshi ->
                val qualifierAnnotations =
                    Types.nextAnnotations(annotations, SkipInvalidElements::class.java)
                        ?: return@Factory null
                // Throws IllegalArgumentException when any other qualifier sits alongside
                // SkipInvalidElements.
                require(qualifierAnnotations.isEmpty()) {
                    "@SkipInvalidElements cannot be combined with other qualifiers"
                }
                require(Types.getRawType(type) == List::class.java) {
                    "@SkipInvalidElements only applies to List, but was $type"
                }
                val elementType = Types.collectionElementType(type, List::class.java)
                // The element adapter is requested without qualifiers, so nested elements use
                // ordinary decoding.
                val elementAdapter = moshi.adapter<Any>(elementType)
                SkipInvalidListAdapter<Any>(elementAdapter)
            }
    }
}
