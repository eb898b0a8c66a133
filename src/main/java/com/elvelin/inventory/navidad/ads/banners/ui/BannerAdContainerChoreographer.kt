/*
 * Banner ad container contract that adds a readable and settable adjustable flag.
 */
package com.elvelin.inventory.navidad.ads.banners.ui

import ads.banner.BannerAdAdapter
import com.elvelin.inventory.navidad.ads.util.adcontainer.AdContainer

interface BannerAdContainerChoreographer : AdContainer<BannerAdAdapter> {
	fun setAdjustable(value: Boolean)
	val isAdjustable: Boolean
}
