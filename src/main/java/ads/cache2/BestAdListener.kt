package ads.cache2

import com.elvelin.sirius.api.AdInfo

/**
 * Listener notified when the best loaded ad changes.
 */
public fun interface BestAdListener {
    /**
     * newAd is nullable, so implementations must accept a call without an ad.
     */
    public fun onBestLoadedAdChanged(newAd: AdInfo?)
}
