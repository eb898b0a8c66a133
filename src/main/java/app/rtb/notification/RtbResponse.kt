/*
 * Pairs an optional parsed RTB response body with an optional request error.
 */
package app.rtb.notification

import ads.errors.AdRequestError
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbResponseBody

data class RtbResponse(
    val adData: RtbResponseBody? = null,
    val error: AdRequestError? = null
)
