/*
 * Holds one stored ad-info entry: ad unit, provider id, selection id, revenue as text, age in
 * milliseconds and event data.
 */
package adinfo

import ads.mediation.AdUnit2
import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData

data class AdInfoRecord(
    val adUnit: AdUnit2,
    val adProviderId: String,
    val selectionId: Long,
    val revenueValue: String,
    val millisSinceStored: Long,
    val data: AdInfoEventData
) {
    /**
     * Prints the prefix AdInfo instead of the class name.
     */
    override fun toString(): String {
        return "AdInfo(adUnit=" + adUnit + ", adProviderId=" + adProviderId + ", selectionId=" + selectionId +
            ", revenueValue=" + revenueValue + ", millisSinceStored=" + millisSinceStored + ", data=" + data + ")"
    }
}
