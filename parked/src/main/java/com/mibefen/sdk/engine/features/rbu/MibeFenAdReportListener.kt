package com.mibefen.sdk.engine.features.rbu

import com.mibefen.sdk.engine.listeners.AHListener

/**
 * Listener for report by user (RBU) result.
 */
interface MibeFenAdReportListener : AHListener {

    /**
     * Called with the result of a report by user. [AdReportResultInfo.success] is true when the
     * report was accepted; otherwise [AdReportResultInfo.error] tells why it was not.
     */
    fun onAdReported(info: AdReportResultInfo?)
}
