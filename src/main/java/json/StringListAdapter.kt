package json

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

/**
 * Provides a [JsonAdapter] to handle [StringList].
 *
 * This is needed because if a single string that should be within an array is returned instead as a string, we should handle this exception.
 */
class StringListAdapter : JsonAdapter<StringList>() {
    override fun fromJson(reader: JsonReader): StringList? {
        val peek = reader.peek()
        // Consumes the null token and returns null rather than an empty list.
        if (JsonReader.Token.NULL === peek) {
            reader.nextNull<Any>()
            return null
        }
        val list = StringList()
        if (JsonReader.Token.BEGIN_ARRAY === peek) {
            reader.beginArray()
            while (reader.hasNext()) {
                list.add(reader.nextString())
            }
            reader.endArray()
        } else {
            // A lone value becomes a one-element list. nextString also accepts numbers but throws
            // for objects and booleans.
            list.add(reader.nextString())
        }
        return list
    }

    override fun toJson(writer: JsonWriter, value: StringList?) {
        // The write path is unsupported, so serializing any StringList throws.
        throw IllegalStateException("serializing is not supported")
    }
}
