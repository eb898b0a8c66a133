/*
 * Tests whether a WebView can be built on the current activity by creating one and destroying it
 * at once; any thrown Exception gives false.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.app.Activity
import android.webkit.WebView
import com.unity3d.player.UnityPlayer

object WebViewAvailabilityCheck : Function0<Boolean> {
  override fun invoke(): Boolean {
    val activity: Activity = UnityPlayer.currentActivity
    return try {
      WebView(activity).destroy()
      true
    } catch (_: Exception) {
      false
    }
  }
}
