/*
 * Holds the single failure reason, which Moshi reads and writes as the JSON string "bad-request".
 */
package com.elvelin.inventory.navidad.a11.telemetry.payload

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
internal enum class FailReason {
    @Json(name = "bad-request")
    BAD_REQUEST;
}
