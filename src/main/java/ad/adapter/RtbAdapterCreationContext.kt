/*
 * Wraps an RTB adapter payload and reads its server URL once, at construction.
 */
package ad.adapter

import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload

data class RtbAdapterCreationContext(
    val adapterPayload: RtbAdapterPayload,
) {
    val serverUrl: String? = adapterPayload.serverUrl
}
