/*
 * Presents a selector and a display controller together as one native ad. Loading and showing both
 * hand the activity to the selector before delegating. The display controller is told at
 * construction to report its results to the selector.
 */
package app.ixbenia

import android.app.Activity
import ad.display.FullpageDisplayListener
import ad.selection.AdLoader
import ads.mediation.AdUnit2
import ads.mediation.NativeAdWrapper
import app.ads.AdLoadListener
import app.ads.AdStateListener
import com.elvelin.inventory.api.core.AdIconData

class IxbeNiaGridAdUnit(
    private val adUnit: AdUnit2,
    private val selectorController: AdLoader,
    private val displayController: FullpageDisplayListener
) : NativeAdWrapper {

    /**
     * This is null when the loader is not an IxbeNiaGridSelector.
     */
    private val ixbeNiaSelector: IxbeNiaGridSelector? = selectorController as? IxbeNiaGridSelector

    init {
        displayController.setResultCallback(selectorController)
    }

    override fun showNativeAd(activity: Activity, showCallback: AdStateListener) {
        selectorController.setActivity(activity)
        displayController.show2(activity, showCallback)
    }

    override suspend fun loadNativeAd(activity: Activity, loadCallback: AdLoadListener) {
        selectorController.setActivity(activity)
        selectorController.loadAd(activity, loadCallback)
    }

    /**
     * The result holds at most one icon, and it is empty when there is no grid selector or that
     * selector has no icon.
     */
    override fun getAdIcons(): List<AdIconData>? {
        return listOfNotNull(ixbeNiaSelector?.adIcon)
    }
}
