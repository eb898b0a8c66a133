/*
 * True when WebViewPackageResolver returns a non-null result for the current Unity activity.
 */
package com.dralanix.uniwebview.internal.obfuscated

import com.unity3d.player.UnityPlayer

object WebViewSupportCheck : Function0<Boolean> {
  override fun invoke(): Boolean {
    return WebViewPackageResolver.resolve(UnityPlayer.currentActivity) != null
  }
}
