package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

/**
 * The creative format of a bid (prebid "type").
 */
enum class BidType {
    MRAID,
    VAST,
}
