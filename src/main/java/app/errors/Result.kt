package app.errors

/**
 * Lightweight result type holding either a value or an error.
 */
sealed interface Result<out T> {
    data class Success<T>(val value: T) : Result<T>

    /**
     * As Result<Nothing>, a Failure fits any Result<T> thanks to the out variance.
     */
    data class Failure(val error: SdkError) : Result<Nothing>
}
