/*
 * Handles a user's report against the ads currently shown for a unit and tells each publisher
 * report listener the outcome. reportByUnitId keeps ads whose mediation listener marks them as
 * displayed or whose banner view is visible, optionally narrows them to one mediation reference
 * ID, and hands each to reportForAd. reportForAd applies its checks in a fixed order and stops at
 * the first failure, passing the result to deliverReport. A list shared across one call lets each
 * distinct publisher listener hear only once, and logReport sends some failures, such as a
 * reference ID mismatch, to the error reporter.
 */
package com.mibefen.sdk.engine.features.rbu

import android.view.View
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sdk.core.ads.AdEntry
import p.haeg.ads.AdErrorReporter
import sdk.core.ads.AppHarbrInternal
import sdk.core.ads.AppScopes
import p.haeg.ads.ClassChecker
import p.haeg.ads.ErrorLogger
import p.haeg.ads.InitState
import p.haeg.ads.MediationListener
import p.haeg.ads.ReportReason
import p.haeg.ads.SdkSettingsHolder

object ReportByUserFlow {
    /**
     * @param mediationReferenceId Optional mediation reference ID.
     *   When provided, the report targets only the ad matching this reference ID.
     *   When null, the report targets all reportable ads for the given unit ID.
     */
    @JvmStatic
    fun reportByUnitId(
        unitId: String,
        adFormat: AdFormat,
        reason: ReportByUserReason,
        mediationReferenceId: String?
    ) {
        // Taken before any lookup so that reportForAd can reject as stale an ad that appeared
        // after this moment.
        val suspiciousTimestamp = System.currentTimeMillis()
        // Native ads are refused with only a log line, and no publisher listener is called.
        if (adFormat == AdFormat.NATIVE) {
            ErrorLogger.log("RBU: native not supported for unit=$unitId")
            return
        }

        val allAdReferences: List<AdEntry> = AppHarbrInternal.getAdReferences().findByUnitId(unitId, adFormat)

        // Only consider reportable ads (mediation listener present, and displayed or a visible banner)
        val reportableAdReferences = allAdReferences.asSequence()
            .filter { it.getMediationListener() != null }
            .filter { it.getMediationListener()?.isAdDisplayed() == true || (it.getMediationListener()?.let { listener -> isBannerVisible(listener) } == true) }
            .toList()

        val adReferences = if (mediationReferenceId != null) {
            // The first reportable ad whose mediation reference ID equals the requested one is the
            // only target, and other ads for the unit are left alone.
            val matched = reportableAdReferences.find { it?.getMediationReferenceId() == mediationReferenceId }
            if (matched != null) {
                listOf(matched)
            } else {
                // No reportable ads to match the reference ID against: proceed without an ad entry.
                if (reportableAdReferences.isEmpty()) {
                    // A single null entry still runs reportForAd, but with no entry there is no
                    // publisher listener to call back.
                    listOf(null)
                } else {
                    // The reference ID matches none of several reportable ads, so each ad's
                    // detected ID is logged, each distinct publisher listener gets
                    // MediationReferenceNotFound once, and nothing is reported.
                    val notifiedListeners = mutableListOf<MibeFenAdReportListener>()
                    reportableAdReferences.forEach { entry ->
                        val detectedId = entry?.getMediationReferenceId() ?: ""
                        val originalCallback = entry?.getPublisherListener()
                        val error = AdReportError.MediationReferenceNotFound
                        logReport(unitId, adFormat, reason, error, mediationReferenceId, detectedId)
                        if (originalCallback is MibeFenAdReportListener && originalCallback !in notifiedListeners) {
                            notifiedListeners.add(originalCallback)
                            AppScopes.sdkScope().launch(Dispatchers.IO) {
                                originalCallback.onAdReported(buildResultInfo(unitId, adFormat, reason, error))
                            }
                        }
                    }
                    return
                }
            }
        } else {
            reportableAdReferences
        }
        // With no reportable ads and no reference ID, the call ends silently, with no callback and
        // no log.
        if (adReferences.isEmpty()) return

        // Shared by all ads in this call, so a listener attached to two ads hears only the first
        // ad's outcome. For example, if the first ad is already reported and the second is fresh,
        // the publisher gets AlreadyReported while the second ad's mediation listener still
        // records success.
        val notifiedListeners = mutableListOf<MibeFenAdReportListener>()

        adReferences.forEach { adEntry ->
            reportForAd(adEntry, suspiciousTimestamp, unitId, adFormat, reason, notifiedListeners)
        }
    }

    /**
     * Checks, in order, SDK init, the feature flag, sampling, staleness, the mediation listener
     * and prior reporting, and delivers the first failure before returning. Only an ad that passes
     * all of them is recorded as a successful report.
     */
    fun reportForAd(
        adEntry: AdEntry?,
        suspiciousTimestamp: Long,
        unitId: String,
        adFormat: AdFormat,
        reason: ReportByUserReason,
        notifiedListeners: MutableList<MibeFenAdReportListener>
    ) {
        val originalCallback = (adEntry?.getPublisherListener() as? MibeFenAdReportListener)

        if (AppHarbrInternal.getInitState() != InitState.InitializationSucceeded) {
            deliverReport(originalCallback, notifiedListeners, unitId, adFormat, reason, AdReportError.SdkNotReady)
            return
        }

        if (!SdkSettingsHolder.settings().isReportByUserEnabled()) {
            deliverReport(originalCallback, notifiedListeners, unitId, adFormat, reason, AdReportError.FeatureDisabled)
            return
        }

        // The sampling rate comes from settings, and a call outside the sample ends with
        // NotSampled.
        if (!ClassChecker.isSampled(SdkSettingsHolder.settings().reportByUserSampling())) {
            deliverReport(originalCallback, notifiedListeners, unitId, adFormat, reason, AdReportError.NotSampled)
            return
        }

        // Validate ad is still current: reject the report if the current ad appeared after the report was requested.
        val mediationListener = adEntry?.getMediationListener()
        val currentAdTimestamp = mediationListener?.getAdTimestamp() ?: 0L
        // A timestamp of 0 means none is known and never counts as stale. For example, a request
        // at 1000 ms against an ad stamped 1200 ms is stale.
        if (currentAdTimestamp > 0 && currentAdTimestamp > suspiciousTimestamp) {
            val staleError = AdReportError.StaleAd
            // Notify publisher that the report could not be delivered
            deliverReport(originalCallback, notifiedListeners, unitId, adFormat, reason, staleError)
            // Record the stale report
            if (mediationListener != null) {
                mediationListener.onReportByUser(buildResultInfo(unitId, adFormat, reason, staleError), null)
            } else {
                logReport(unitId, adFormat, reason, staleError)
            }
            return
        }

        if (mediationListener == null) {
            deliverReport(originalCallback, notifiedListeners, unitId, adFormat, reason, AdReportError.AdNoLongerAvailable)
            return
        }

        if (mediationListener.isReported()) {
            // Already-reported errors go to both the publisher callback and the mediation listener
            val alreadyReportedError = AdReportError.AlreadyReported
            deliverReport(originalCallback, notifiedListeners, unitId, adFormat, reason, alreadyReportedError)
            mediationListener.onReportByUser(buildResultInfo(unitId, adFormat, reason, alreadyReportedError), null)
            return
        }

        // All checks passed — report to the mediation listener first, then notify the publisher
        mediationListener.onReportByUser(buildResultInfo(unitId, adFormat, reason, null), null)
        deliverReport(originalCallback, notifiedListeners, unitId, adFormat, reason, null)
    }

    /**
     * Calls the publisher listener at most once per shared list, and adds it before launching, so
     * a later outcome in the same call is dropped. onAdReported runs asynchronously on
     * Dispatchers.IO in the SDK scope, not on the caller's thread.
     */
    fun deliverReport(
        originalCallback: MibeFenAdReportListener?,
        notifiedListeners: MutableList<MibeFenAdReportListener>,
        unitId: String,
        adFormat: AdFormat,
        reason: ReportByUserReason,
        error: AdReportError?
    ) {
        if (originalCallback != null && originalCallback !in notifiedListeners) {
            notifiedListeners.add(originalCallback)
            AppScopes.sdkScope().launch(Dispatchers.IO) {
                originalCallback.onAdReported(buildResultInfo(unitId, adFormat, reason, error))
            }
        }
    }

    /**
     * success is derived only from error: null means success and any error means failure.
     */
    private fun buildResultInfo(
        unitId: String,
        adFormat: AdFormat,
        reason: ReportByUserReason,
        error: AdReportError?
    ): AdReportResultInfo =
        AdReportResultInfo(unitId = unitId, adFormat = adFormat, reason = reason, success = error == null, error = error)

    /**
     * Sends a one-line summary to the error reporter under the RBU reason. The error appears by
     * its class simple name, and reference IDs print as null when not given.
     */
    fun logReport(
        unitId: String,
        adFormat: AdFormat,
        reason: ReportByUserReason,
        error: AdReportError,
        receivedMediationReferenceId: String? = null,
        detectedMediationReferenceId: String? = null
    ) {
        val message = "unitId=$unitId adFormat=$adFormat reason=${reason.wireValue} error=${error::class.simpleName} receivedMediationReferenceId=$receivedMediationReferenceId detectedMediationReferenceId=$detectedMediationReferenceId"
        AdErrorReporter.report(ReportReason.RBU, "RBU", message)
    }

    /**
     * True only for a BANNER whose ad view is an Android View set to VISIBLE. INVISIBLE, GONE or a
     * non-View object all give false.
     */
    private fun isBannerVisible(listener: MediationListener): Boolean {
        val adInfo = listener.getAdData().getAdInfo()
        return adInfo.getAdFormat() == AdFormat.BANNER && (adInfo.getAdView() as? View)?.visibility == View.VISIBLE
    }
}
