package util

object StringUtils {
    /**
     * Null when the text is not a whole number.
     */
    fun parseIntOrNull(value: String): Int? = value.toIntOrNull()
}
