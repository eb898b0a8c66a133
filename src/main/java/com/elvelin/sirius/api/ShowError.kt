package com.elvelin.sirius.api

/**
 * Known show errors.
 */
enum class ShowError {

    // No ad is loaded for this placement.
    AD_NOT_READY,
    // The ad is not loaded anymore.
    AD_EXPIRED,
    // Some unknown or third party error.
    OTHER

}
