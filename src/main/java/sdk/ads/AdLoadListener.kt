/*
 * Lets presentAd register and unregister listener objects while a full-screen ad is shown.
 */
package sdk.ads

import androidx.annotation.RestrictTo
import ads.errors.AdRequestError
import ads.errors.AdShowError

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdLoadListener {

    fun addListener(listener: AdShowError)

    fun removeListener(listener: AdRequestError)
}
