/*
 * Callbacks an adapter's present call uses to report load and show outcomes.
 */
package adapters

import ads.errors.AdRequestError
import ads.errors.AdShowError

interface AdListener {
    fun onAdLoaded(error: AdRequestError)
    fun onAdFailed(error: AdShowError)
    fun onAdLoaded()
    fun onAdShown()
}
