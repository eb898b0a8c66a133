package app.errors

/**
 * Typed error with a code, optional cause and context.
 */
data class SiriusError(
    val code: ErrorCode,
    private val message: String? = null,
    private val adapterFailure: VastFullScreenRendererViewModel? = null,
    val throwable: Throwable? = null,
    private val causeError: SiriusError? = null,
    val context: Map<String, String> = emptyMap(),
    private val diagnosticId: String? = null,
)
