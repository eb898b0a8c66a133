package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import androidx.annotation.Keep

/**
 * How a winning bid's markup is rendered.
 */
@Keep
enum class BidType { MRAID, VAST }
