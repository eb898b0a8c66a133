/*
 * Implements JsonConverter by asking the Moshi instance for an adapter of the requested class or
 * reflected Type on every call and delegating parsing or serialization to it. The string and
 * source readers return null when the JSON is a literal null.
 */
package json.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.io.IOException
import java.lang.reflect.Type
import json.adapters.JsonConverter
import okio.BufferedSource

class MoshiJsonConverter(private val moshi: Moshi) : JsonConverter {

    @Throws(IOException::class)
    override fun <T : Any?> fromJson(clazz: Class<T>, json: String): T? {
        val adapter = moshi.adapter(clazz)
        return adapter.fromJson(json)
    }

    @Throws(IOException::class)
    override fun <T : Any?> fromJsonSource(clazz: Class<T>, buffer: BufferedSource): T? {
        val adapter = moshi.adapter(clazz)
        return adapter.fromJson(buffer)
    }

    @Throws(IOException::class)
    override fun <T : Any?> fromJsonType(type: Type, json: String): T? {
        val adapter: JsonAdapter<T> = moshi.adapter(type)
        return adapter.fromJson(json)
    }

    override fun <T : Any?> fromJsonWithDefault(clazz: Class<T>, json: Any?, defaultValue: T): T {
        // Converts an already-decoded value such as maps, lists or primitives, not JSON text, in
        // lenient mode; a null result becomes defaultValue.
        return moshi.adapter(clazz).lenient().fromJsonValue(json) ?: defaultValue
    }

    @Throws(IOException::class)
    override fun <T : Any?> toJson2(clazz: Class<T>, value: T): String {
        val adapter = moshi.adapter(clazz)
        return adapter.toJson(value)
    }

}
