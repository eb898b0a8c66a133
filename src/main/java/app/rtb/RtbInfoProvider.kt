package app.rtb

import ads.mediation.CreativeApi
import android.app.Activity

/**
 * Both members may return null. The default getRtbInfo returns an empty map, not null.
 */
interface RtbInfoProvider {
    fun getRtbConfig(): CreativeApi?

    /**
     * Returns all info associated with an Rtb request
     *
     * @return an empty map unless overridden
     */
    suspend fun getRtbInfo(activity: Activity): Map<String, Any>? = emptyMap()
}
