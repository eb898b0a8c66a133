/*
 * Adds to the ad adapter contract a call that returns the ad's view.
 */
package ads.mrec

import android.view.View
import ad.adapter.AdAdapter
import ad.adapter.AdEventListener

interface MrecAdAdapter : AdAdapter {

    fun getAdView(adAdapterShowCallback: AdEventListener?): View?
}
