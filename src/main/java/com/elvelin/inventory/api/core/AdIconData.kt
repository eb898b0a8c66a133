package com.elvelin.inventory.api.core

import androidx.annotation.Keep

/**
 * Icon data for an ad creative.
 */
@Keep
public data class AdIconData(
    val adId: String,
    val iconUrl: String,
    val name: String,
)
