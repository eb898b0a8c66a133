/*
 * Declares the JSON operations used across the program: encoding a value by class, and decoding
 * from a string, reflected Type or buffered source.
 */
package json.adapters

import java.lang.reflect.Type
import okio.BufferedSource

interface JsonConverter {

    fun <T> toJson2(clazz: Class<T>, value: T): String

    fun <T> fromJson(clazz: Class<T>, json: String): T?

    fun <T> fromJsonWithDefault(clazz: Class<T>, json: Any?, emptyDefault: T): T

    fun <T> fromJsonType(type: Type, json: String): T?

    fun <T> fromJsonSource(clazz: Class<T>, buffer: BufferedSource): T?

}
