package json

/**
 * JSON serialization interface
 */
interface JsonSerializer {
    /**
     * Returns String of an object serialized as JSON
     *
     * @param clazz the object type (for generic support)
     * @param value the object which will be serialized as JSON
     * @param T     type of the object
     * @return a Json String
     */
    fun <T> toJson(clazz: Class<T>, value: T): String
}
