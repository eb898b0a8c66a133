/*
 * Immutable result of one report by user, handed to the publisher's report listener.
 */
package com.mibefen.sdk.engine.features.rbu

import com.mibefen.sdk.engine.adformat.AdFormat

/**
 * Result information passed to the [MibeFenAdReportListener].
 */
data class AdReportResultInfo(
    val unitId: String,
    val adFormat: AdFormat,
    val reason: ReportByUserReason,
    val success: Boolean,
    val error: AdReportError? = null
) {

    /**
     * Shows the reason by its wireValue and leaves out success.
     */
    override fun toString(): String {
        return "unitId=$unitId adFormat=$adFormat reason=${reason.wireValue} error=$error"
    }
}
