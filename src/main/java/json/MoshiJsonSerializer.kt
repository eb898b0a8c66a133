package json

import com.squareup.moshi.Moshi
import javax.inject.Provider

/**
 *
 * JSON serialization implementation using [Moshi]
 *
 * @constructor
 *
 * @param moshi Moshi immutable object provider
 */
class MoshiJsonSerializer(
    private val moshi: Provider<Moshi>
) : JsonSerializer {

    /**
     * Returns String of an object serialized as JSON
     *
     * @param clazz the object type (for generic support)
     * @param value the object which will be serialized as JSON
     * @param T     type of the object
     * @return a Json String
     */
    override fun <T> toJson(clazz: Class<T>, value: T): String {
        // Moshi is fetched from the provider on every call. A Class token carries no type
        // arguments, so generic types resolve by their raw type.
        var adapter = moshi.get().adapter(clazz)
        return adapter.toJson(value)
    }
}
