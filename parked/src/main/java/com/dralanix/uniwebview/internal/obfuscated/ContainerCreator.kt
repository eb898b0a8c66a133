/*
 * Builds a named web view container on the current Unity activity and registers it. On invoke, the
 * container view is added to the activity filling the screen, the content layout gets the toolbar
 * and then the web view, and the background view and content layout go into the container. Both
 * then take the container's corner radii. The container is stored in WebViewManager under its name
 * and is positioned last with setFrame.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.app.Activity
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.unity3d.player.UnityPlayer
import java.util.Arrays

class ContainerCreator(
  private val name: String,
  private val x: Int,
  private val y: Int,
  private val width: Int,
  private val height: Int
) : Function0<Unit> {

  override fun invoke() {
    val activity: Activity = UnityPlayer.currentActivity
    val holder = WebViewContainer(activity, name, AppScopes())
    activity.addContentView(
      holder.containerView, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
    )
    // Weight 1.0 makes the web view take whatever space the toolbar leaves in the content layout.
    val padding =
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT,
        1.0f
      )
    holder.contentLayout.addView(holder.toolbar)
    holder.contentLayout.addView(holder.webView, padding)
    holder.containerView.setBackgroundColor(Color.TRANSPARENT)
    holder.containerView.clipChildren = false
    holder.containerView.clipToPadding = false
    // The background view is added before the content layout, so it draws beneath it.
    holder.containerView.addView(holder.backgroundView)
    holder.containerView.addView(holder.contentLayout)
    holder.contentLayout.setCornerRadii(
      holder.cornerRadii.topLeft,
      holder.cornerRadii.topRight,
      holder.cornerRadii.bottomRight,
      holder.cornerRadii.bottomLeft
    )
    // Negative radii are clamped to zero; the background is redrawn only when they change
    val radii = floatArrayOf(
      holder.cornerRadii.topLeft.coerceAtLeast(0.0f),
      holder.cornerRadii.topRight.coerceAtLeast(0.0f),
      holder.cornerRadii.bottomRight.coerceAtLeast(0.0f),
      holder.cornerRadii.bottomLeft.coerceAtLeast(0.0f)
    )
    if (!Arrays.equals(holder.backgroundView.radii, radii)) {
      holder.backgroundView.radii = radii
      holder.backgroundView.invalidate()
    }
    Logger.instance.log(LogLevel.DEBUG, "Adding web view container to manager: $name")
    // An entry already stored under the same name is overwritten.
    WebViewManager.instance.containers[name] = holder
    if (GlobalSettings.debugEnabled) {
      holder.debugOverlay = DebugOverlay(holder.contentLayout, activity)
    }
    // The frame is set only after the container is registered and the optional debug overlay is
    // attached.
    holder.setFrame(x, y, width, height)
  }
}
