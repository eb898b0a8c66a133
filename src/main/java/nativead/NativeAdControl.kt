package nativead

import android.app.Activity
import android.view.View
import ad.display.AdLifecycleListener
import app.ads.AdStateListener

interface NativeAdControl {
    fun isReady(): Boolean
    /**
     * adViews maps string keys to placeholder views. NativeAdController reports a show failure if
     * the map is empty.
     */
    fun show(
        activity: Activity,
        adsShowCallback: AdStateListener,
        adViews: Map<String, View>
    )

    /**
     * Notifies the NativeAdController about the AdResultCallback
     *
     * @param adCallback Callback to notify about the events.
     */
    fun setResultCallback(adCallback: AdLifecycleListener?)

    /**
     * Closes the ad and notifies its adapter.
     */
    fun close()
}
