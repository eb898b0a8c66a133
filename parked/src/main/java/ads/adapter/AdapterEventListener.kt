/*
 * Callback contract for adapter lifecycle events, in which only the failure callback accepts a
 * null adapter and the impression info may be null.
 */
package ads.adapter

import androidx.annotation.RestrictTo
import app.errors.SdkError
import com.elvelin.sirius.api.AdInfo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdapterEventListener {

    fun onAdapterLoading(adapter: AdAdapter)
    fun onAdapterReady(adapter: AdAdapter)
    fun onAdapterStarted(adapter: AdAdapter)
    fun onAdapterFailed(adapter: AdAdapter?, error: SdkError)
    fun onAdapterClosed(adapter: AdAdapter)
    fun onAdapterCleaned(adapter: AdAdapter)
    fun onAdapterShown(adapter: AdAdapter)
    fun onAdapterImpression(adapter: AdAdapter, adInfo: AdInfo?)
}
