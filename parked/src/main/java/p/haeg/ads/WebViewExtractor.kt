/*
 * Finds an ad object's WebView in the background and hands it to the ad's descriptor. extract runs
 * one job at a time; requests arriving meanwhile are held in pendingParams, where only the newest
 * is kept. The job tries the view tree, then reflection capped at two seconds, and reports the
 * result to the caller's callback. Success sets the WebView on the main context; failure logs a
 * report, then starts the pending request or clears the descriptor's WebView.
 */
package p.haeg.ads

import android.app.Activity
import android.view.View
import android.webkit.WebView
import com.mibefen.sdk.engine.adformat.AdDataType
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class WebViewExtractor {
    /**
     * Non-null while a job runs; the completion handlers clear it before they may restart extract.
     */
    @Volatile
    private var extractJob: Job? = null

    @Volatile
    private var pendingParams: AdEvent? = null

    /**
     * While a job runs, the new request replaces any earlier pending one and the call returns at
     * once.
     */
    fun extract(params: AdEvent) {
        // Check without locking first
        extractJob?.let { currentJob ->
            synchronized(currentJob) {
                pendingParams = params  // Latest request always wins
            }
            return
        }
        // No extraction in progress, start new one
        pendingParams = null
        extractJob = params.scope.launch(params.backgroundContext) {
            val startTime = System.currentTimeMillis()

            // An Activity is searched from its window's root view and a View from itself; anything
            // else, or a failed tree search, goes to reflection.
            val webView: WebView? = when (val adObject = params.adObjectRef.get()) {
                is Activity -> {
                    ViewFinder2.findWebView(adObject.window.decorView.rootView)
                        ?: getWebViewWithReflectionAndTimeout(params)
                }
                is View -> {
                    ViewFinder2.findWebView(adObject)
                        ?: getWebViewWithReflectionAndTimeout(params)
                }
                else -> getWebViewWithReflectionAndTimeout(params)
            }

            // The callback receives the result, null included, before the descriptor is updated.
            params.onWebViewResult?.invoke(webView)

            if (webView == null) {
                handleExtractionFailure(params, startTime)
            } else {
                handleExtractionSuccess(params, webView)
            }
        }
    }

    fun cancel() {
        extractJob?.cancel()
        extractJob = null
        pendingParams = null
    }

    fun reportMissingWebView(
        from: Any,
        md: Int,
        adNetworkClass: Class<*>,
        functionName: String,
        elapsedMs: Long,
        adData: AdData2?
    ) {
        val sourceDesc = when (from) {
            is Activity -> "Activity"
            else -> "Ad object"
        }

        val errorMessage =
            "Can not extract WebView with MD[$md] from $sourceDesc[${from.javaClass.name}] [$from] " +
                    "for AdNetwork[${adNetworkClass.simpleName}] with " +
                    "AdDataType[${adData?.adDataType}] in $functionName and it took ${elapsedMs}ms"

        // Only unexpired MRAID data is reported; with null adData the report is logged without ad
        // data.
        if (adData != null && (adData.isExpired || adData.adDataType != AdDataType.MRAID)) return

        if (adData != null) {
            AdErrorReporter.log(ReportReason.WEBVIEW_MISSING, errorMessage, adData)
        } else {
            AdErrorReporter.log(ReportReason.WEBVIEW_MISSING, errorMessage)
        }
    }

    private suspend fun getWebViewWithReflectionAndTimeout(params: AdEvent): WebView? {
        // Returns null if the reflective lookup takes over 2000 ms.
        return withTimeoutOrNull(2000) {
            EndCardDialogFactory.getWebViewWithReflection(
                params.adObjectType,
                WebView::class.java,
                params.adObjectRef.get(),
                params.md
            )
        }
    }

    private suspend fun handleExtractionFailure(params: AdEvent, startTime: Long) {
        // Cleared first so the extract call below starts a new job rather than queuing again.
        extractJob = null

        params.adObjectRef.get()?.let { adObject ->
            val executionTime = System.currentTimeMillis() - startTime

            reportMissingWebView(
                adObject,
                params.md,
                params.adNetworkClass,
                params.functionName,
                executionTime,
                params.adData
            )
        }

        // Run the request that came in while this extraction was running
        pendingParams?.let { newParams ->
            extract(newParams)
            // The descriptor is left as is when a pending request was started, since that request
            // will set it.
            return
        }

        withContext(params.mainContext) {
            params.adDescriptor?.setWebView(null)
        }
    }

    private suspend fun handleExtractionSuccess(params: AdEvent, webView: WebView) {
        // Cleared before the descriptor update so later extract calls start fresh jobs.
        extractJob = null

        withContext(params.mainContext) {
            params.adDescriptor?.setWebView(webView)
        }
    }
}
