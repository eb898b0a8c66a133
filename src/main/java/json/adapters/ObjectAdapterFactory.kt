package json.adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

class ObjectAdapterFactory : JsonAdapter.Factory {

    override fun create(
        type: Type,
        annotations: Set<Annotation>,
        moshi: Moshi,
    ): JsonAdapter<*>? {
        // Only plain Any is intercepted. Every other type returns null here, so later factories
        // handle it.
        if (type != Any::class.java) return null
        // The next adapter for Any keeps the default handling for objects, arrays, booleans and
        // nulls.
        val delegate = moshi.nextAdapter<Any>(this, Any::class.java, annotations)
        return ObjectAdapter(delegate, moshi)
    }

    private class ObjectAdapter(
        private val delegate: JsonAdapter<Any>,
        private val moshi: Moshi,
    ) : JsonAdapter<Any>() {

        override fun fromJson(
            reader: JsonReader,
        ): Any? {
            return when (reader.peek()) {
                JsonReader.Token.STRING -> reader.nextString()
                JsonReader.Token.NUMBER -> {
                    // Reads the number as its source text, so no precision is lost before parsing.
                    val s = reader.nextString()!!
                    // Tries the narrower numeric forms first
                    s.toIntOrNull() ?: s.toLongOrNull() ?: s.toDoubleOrNull()
                }
                else -> delegate.fromJson(reader)
            }
        }

        override fun toJson(
            writer: JsonWriter,
            value: Any?,
        ) {
            // Maps and lists go back through Moshi so their entries use the registered adapters.
            // Strings, booleans, numbers and nulls are written as raw JSON values; other objects
            // go to the delegate.
            when (value) {
                is Map<*, *> -> moshi.adapter(Map::class.java).toJson(writer, value)
                is List<*> -> moshi.adapter(List::class.java).toJson(writer, value)
                null, is String, is Boolean, is Number -> writer.jsonValue(value)
                else -> delegate.toJson(writer, value)
            }
        }
    }
}
