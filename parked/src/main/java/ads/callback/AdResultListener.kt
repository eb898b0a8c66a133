/*
 * Reports an outcome on the UI thread, either success with ad info and callback identifiers or an
 * SDK error.
 */
package ads.callback

import androidx.annotation.RestrictTo
import androidx.annotation.UiThread

import com.elvelin.sirius.api.AdInfo

import app.errors.SdkError

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal interface AdResultListener {
    @UiThread
    fun onSuccess(adInfo: AdInfo, params: AdCallbackParams)

    @UiThread
    fun onError(error: SdkError)
}
