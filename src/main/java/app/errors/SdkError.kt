package app.errors

/**
 * Typed error with a code, optional cause and context.
 */
data class SdkError(
    val code: ErrorCode,
    private val message: String? = null,
    private val adapterFailure: ErrorConstants? = null,
    val throwable: Throwable? = null,
    private val causeError: SdkError? = null,
    val context: Map<String, String> = emptyMap(),
    private val diagnosticId: String? = null,
)
