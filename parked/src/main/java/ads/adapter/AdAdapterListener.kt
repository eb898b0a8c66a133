package ads.adapter

import ads.error.AdRequestError
import androidx.annotation.RestrictTo

/**
 * adRequestError is non-nullable, so onAdLoaded always receives an error object.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdAdapterListener {
    /**
     * @param adAdapter the selected ad
     * @param adRequestError the error of the ad request
     */
    fun onAdLoaded(adAdapter: AdAdapter, adRequestError: AdRequestError)
    fun onAdClosed(adAdapter: AdAdapter)
}
