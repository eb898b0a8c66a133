package ads.pricing

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

data class AdCall(

    /** A unique identifier for this call. Not *strictly* required to be unique but will be awfully unhelpful if not */
    val id: String,
    val callType: CallType,
    val loadTimeout: Duration = defaultLoadTimeout,
    val maxAge: Duration = defaultMaxAge,
    val inputExt: InputExt? = null,
    val outputExt: OutputExt? = null

) {
    /**
     * Defaults are a one hour max age and a three minute load timeout.
     */
    companion object {
        val defaultMaxAge = 3600.seconds
        val defaultLoadTimeout = 180.seconds
    }
}
