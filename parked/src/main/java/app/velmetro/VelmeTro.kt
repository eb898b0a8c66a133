/*
 * Implements AdController by handing loading to selectorController and showing, closing and
 * readiness checks to displayController. At construction it registers selectorController as the
 * display's callback, so events raised while an ad is shown reach the selector.
 */
package app.velmetro

import ads.callback.AdEventCallback
import ads.callback.AdResultListener
import ads.core.AdController
import ads.core.AdUnit2
import ads.nativead.AdDisplay
import ads.selection.SelectorController
import android.app.Activity
import android.view.View
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class VelmeTro(
    private val adUnit: AdUnit2,
    private val selectorController: SelectorController,
    private val displayController: AdDisplay
) : AdController {

    init {
        // Runs before any method can be called, so the callback is already set when show is first
        // used.
        displayController.setCallback(selectorController)
    }

    /**
     * Readiness is read once, at construction. isAdReady does not return this snapshot; it asks
     * displayController each time.
     */
    private val ready = displayController.isAdReady()

    @UiThread
    override suspend fun load(activity: Activity, callback: AdResultListener) {
        // Suspends until selectorController.load returns, and results are passed to callback
        // rather than returned.
        selectorController.load(activity, callback)
    }

    override fun closeAd() = displayController.closeAd()

    @UiThread
    override fun show(activity: Activity, callback: AdEventCallback, views: Map<String, View>) =
        displayController.showAd2(activity, callback, views)

    override fun isAdReady(): Boolean = displayController.isAdReady()
}
