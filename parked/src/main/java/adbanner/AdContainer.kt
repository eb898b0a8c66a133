/*
 * Library-group contract for loading an ad into a host view within an activity, hiding it,
 * toggling auto-refresh and setting a nullable display callback.
 */
package adbanner

import android.app.Activity

import androidx.annotation.RestrictTo

import ads.callback.AdEventCallback
import app.ads.display.DisplayCallback
import ads.host.HostView

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdContainer {
    fun hide()
    fun load(hostView: HostView, activity: Activity, eventCallback: AdEventCallback?)
    fun setAutoRefresh(autoRefresh: Boolean)
    fun setCallback(callback: DisplayCallback?)
}
