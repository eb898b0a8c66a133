package ads.adapter

import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload

/**
 * Contains the RTB specific parameters needed for the RTB adapters.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class RtbAdapterCreationContext(val adapterPayload: RtbAdapterPayload) {
    /**
     * The server url of the [adapterPayload].
     */
    val serverUrl = adapterPayload.serverUrl
}
