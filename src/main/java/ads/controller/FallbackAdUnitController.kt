/*
 * Presents an AdLoader and a SplashAdDisplay behind AppOpenAdWrapper, passing each load call to
 * the loader and each show call to the display.
 */
package ads.controller

import ads.mediation.AdUnit2
import ads.mediation.AppOpenAdWrapper
import ad.selection.AdLoader
import app.ads.AdLoadListener
import app.ads.AdStateListener
import android.app.Activity
import splash.SplashAdDisplay

class FallbackAdUnitController(
  private val adUnit: AdUnit2,
  private val selectorController: AdLoader,
  private val displayController: SplashAdDisplay
) : AppOpenAdWrapper {

  /**
   * Linking the display's result callback to the loader at construction means results from any
   * later show2 call reach the loader.
   */
  init {
    displayController.setResultCallback(selectorController)
  }

  override fun showAppOpenAd(activity: Activity, o7AdsShowCallback: AdStateListener) {
    displayController.show2(activity, o7AdsShowCallback)
  }

  override suspend fun loadAppOpenAd(activity: Activity, o7AdsLoadCallback: AdLoadListener) {
    selectorController.loadAd(activity, o7AdsLoadCallback)
  }
}
