/*
 * Banner adapter whose show returns a View or null, and createBanner an optional mediation size.
 */
package adapters

import android.app.Activity
import android.view.View
import ads.mediation.AdSize as BannerSize
import com.elvelin.inventory.api.adsize.AdSize

interface BannerAdapter : AdAdapter {
    fun show(): View?
    fun createBanner(activity: Activity): BannerSize?
    fun setListener(adSize: AdSize)
}
