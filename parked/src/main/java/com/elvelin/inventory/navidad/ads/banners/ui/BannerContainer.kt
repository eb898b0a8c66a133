package com.elvelin.inventory.navidad.ads.banners.ui

import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import com.elvelin.inventory.navidad.ads.util.adcontainer.AdContainer
import adbanner.BannerAd2

/**
 * Interface for displaying banner advertisements
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface BannerContainer : AdContainer<BannerAd2> {

    /**
     * Indicates this container is adjustable
     */
    @get:UiThread
    @set:UiThread
    var isAdjustable: Boolean
}
