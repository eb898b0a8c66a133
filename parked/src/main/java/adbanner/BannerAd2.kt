/*
 * Extends AdAdapter for banners: creates a loader for an activity, reports cache time and retry
 * delay, and showAd returns the ad view or null.
 */
package adbanner

import android.app.Activity
import android.view.View

import androidx.annotation.RestrictTo

import ads.adapter.AdAdapter
import ads.adapter.AdapterEventListener
import ads.view.AdViewHandle

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface BannerAd2 : AdAdapter {
    fun createLoader(activity: Activity): AdViewHandle
    fun getCacheTime(): Long
    fun getRetryDelay(): Long
    fun showAd(adAdapterShowCallback: AdapterEventListener?): View?
}
