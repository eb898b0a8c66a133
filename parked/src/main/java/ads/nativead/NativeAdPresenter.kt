/*
 * Contract that NativeAdController reaches by casting an ad result's adapter: a readiness check, a
 * show with activity, optional listener and views, and a close.
 */
package ads.nativead

import ads.adapter.AdAdapter
import ads.adapter.AdapterEventListener
import android.app.Activity
import androidx.annotation.RestrictTo
import sdk.ads.NativeAdViews

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP) interface NativeAdPresenter : AdAdapter {

    fun isAdReady(): Boolean

    fun show(
            activity: Activity,
            eventListener: AdapterEventListener?,
            views: NativeAdViews
    )

    fun closeAd()
}
