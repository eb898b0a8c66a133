/*
 * MREC ad view with a fixed 300 by 250 size. Binding makes the inner view's ConstraintLayout
 * parent span the full width and wrap its height, and centres the ad.
 */
package com.elvelin.inventory.navidad.ads.mrec.ui

import android.content.Context
import android.view.Gravity
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import ads.mrec.MrecAdAdapter
import com.elvelin.inventory.navidad.ads.util.adcontainer.AdContainerView

internal class MrecAdContainer(context: Context) : AdContainerView<MrecAdAdapter>(context) {
	override fun getAdSize(): Pair<Int, Int> = Pair(300, 250)
	
	override fun bindAdView(adAdapter: MrecAdAdapter, internalAdView: RelativeLayout) {
		// The cast throws if the inner view's parent is not a ConstraintLayout.
		val parentContainer = internalAdView.parent as ConstraintLayout
		parentContainer.layoutParams = RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT
		)
		internalAdView.gravity = Gravity.CENTER
	}
}
