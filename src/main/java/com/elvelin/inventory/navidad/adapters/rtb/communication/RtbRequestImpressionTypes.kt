/*
 * Impression kinds for RTB requests, either banner or video.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication

import androidx.annotation.Keep

@Keep
enum class RtbRequestImpressionTypes { BANNER, VIDEO }
