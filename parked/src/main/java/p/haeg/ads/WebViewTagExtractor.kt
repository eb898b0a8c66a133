/*
 * Obtains a tag string for a WebView, either from a script response given to setWebView or by
 * calling window.getTag() in the page. A collector launched at construction waits until both a tag
 * and a registered callback exist. A tag that passes the checks goes straight to the callback;
 * otherwise JavaScript extraction runs with one retry. The paths that deliver a result end in
 * release, which cancels both jobs and nulls the channels and callback, so later setOnTagExtracted
 * and setWebView calls do nothing.
 */
package p.haeg.ads

import android.webkit.ValueCallback
import android.webkit.WebView
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import org.json.JSONException
import org.json.JSONObject

internal class WebViewTagExtractor(
    private val scope: CoroutineScope
) {
    companion object {
        /**
         * 150 ms bounds each JavaScript evaluation, and 50 ms is the pause before the single
         * retry.
         */
        private val longDelayMs = 150.toDuration(DurationUnit.MILLISECONDS)
        private val shortDelayMs = 50.toDuration(DurationUnit.MILLISECONDS)
    }
    private var onTagExtracted: ((String?) -> Unit)? = null
    private var webViewRef: WeakReference<WebView>? = null
    @Volatile
    private var retryJob: Job? = null
    @Volatile
    private var collectorJob: Job? = null
    /**
     * With replay = 1, a tag or flag emitted before the collector subscribes is still seen by
     * combine.
     */
    private var tagChannel: MutableSharedFlow<String>? = MutableSharedFlow(replay = 1)
    private var flagChannel: MutableSharedFlow<Boolean>? = MutableSharedFlow(replay = 1)

    init {
        val tagFlow = tagChannel
        val flagFlow = flagChannel
        if (tagFlow != null && flagFlow != null) {
            collectorJob = scope.launch {
                // The tag is only passed on once a callback has been registered
                val validTag = combine(tagFlow, flagFlow) { tag, shouldProceed ->
                    if (shouldProceed) tag else null
                }.first { it != null }

                // A blank tag, or one that TagDecoder.base64Decode rejects, is dropped in favour
                // of asking the page through JavaScript.
                if (isActive && (validTag == null || validTag.isBlank() || TagDecoder.base64Decode(validTag) == null)) {
                    extractTag()
                } else {
                    onTagExtracted?.invoke(validTag)
                    release()
                }
            }
        }
    }

    /**
     * Shares the instance lock with setOnTagExtracted, so registering a callback and releasing
     * cannot interleave.
     */
    @Synchronized
    fun release() {
        retryJob?.cancel()
        retryJob = null

        // When called from the collector itself, this cancels the running coroutine, but only
        // after the callback has already been invoked.
        collectorJob?.cancel()
        collectorJob = null

        webViewRef?.clear()
        webViewRef = null

        tagChannel = null
        flagChannel = null
        onTagExtracted = null
    }

    /**
     * At most two evaluations happen: attempt 0 gives nothing, a 50 ms wait follows, then attempt
     * 1; if that also gives nothing, the callback receives null.
     */
    private fun extractTag(attempt: Int = 0) {
        retryJob = scope.launch(Dispatchers.Main) {
            // If the WebView has been collected, evaluateJavascript is never called and the
            // continuation never resumes, so the timeout yields null after 150 ms.
            val tag = withTimeoutOrNull(longDelayMs) {
                suspendCancellableCoroutine { continuation ->
                    webViewRef?.get()?.evaluateJavascript(
                        "window.getTag();",
                        SafeValueCallback(TagValueCallback(attempt, continuation))
                    )
                }
            }

            tag?.takeIf { it.isNotBlank() }
                ?.let(::onTagDone)
                ?: if (attempt >= 1) onTagDone(null)
                else {
                    delay(shortDelayMs)
                    extractTag(attempt + 1)
                }
        }
    }

    private fun onTagDone(validTag: String?) {
        // release is attached with invokeOnCompletion, so it runs whether the callback returns,
        // throws or is cancelled.
        scope.launch { onTagExtracted?.invoke(validTag) }
            .invokeOnCompletion { release() }
    }

    @Synchronized
    fun setOnTagExtracted(callback: (String?) -> Unit) {
        // Only the first callback is kept, and once release has nulled flagChannel, registration
        // is ignored.
        if (onTagExtracted != null) return
        val flagFlow = flagChannel ?: return

        onTagExtracted = callback
        // Emitting true unblocks the combine in the collector if a tag is already there.
        flagFlow.tryEmit(true)
    }

    fun setWebView(webViewWeakRef: WeakReference<WebView>, scriptResponse: String?) {
        webViewRef = webViewWeakRef
        // A null script response emits nothing, so the collector keeps waiting for a tag.
        scriptResponse?.let { tagChannel?.tryEmit(it) }
    }

    private class TagValueCallback(
        private val attempt: Int,
        private val continuation: CancellableContinuation<String?>
    ) : ValueCallback<String?> {

        private fun handleJsResult(jsonResult: String?) {
            try {
                // Results that JsResultChecker rejects resume with null, which makes extractTag
                // retry or report null.
                if (JsResultChecker.isInvalidResult(jsonResult)) {
                    continuation.resume(null)
                } else {
                    // Reads the "tag" field, defaulting to an empty string when it is absent, and
                    // the decode check below decides whether it is passed on.
                    val tag = JSONObject(jsonResult!!).optString("tag", "")
                    if (TagDecoder.base64Decode(tag) == null) {
                        continuation.resume(null)
                    } else {
                        continuation.resume(tag)
                    }
                }
            } catch (e: JSONException) {
                // Malformed JSON is logged and resumes with null, so the waiting coroutine does
                // not sit until the timeout.
                ErrorLogger.log(e)
                continuation.resume(null)
            }
        }

        override fun onReceiveValue(jsonResult: String?) {
            handleJsResult(jsonResult)
        }
    }
}
