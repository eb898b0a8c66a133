/*
 * Serializes an RtbRequest to a JSON string through the shared Moshi converter, declaring
 * IOException.
 */
package app.rtb.notification

import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbRequest
import java.io.IOException
import json.adapters.MoshiHolder

@Throws(IOException::class)
fun RtbRequest.toJson(): String {
    return MoshiHolder.converter.toJson2(RtbRequest::class.java, this)
}
