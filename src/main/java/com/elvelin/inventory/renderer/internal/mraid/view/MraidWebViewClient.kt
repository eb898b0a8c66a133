/*
 * Drives an MRAID WebView's page. After the page finishes, it sends the initial MRAID state
 * commands and then waits for a visual-state callback before reporting that the load finished.
 * Main-frame connection errors become a RendererError whose code depends on background preloading.
 * The errorReported flag is a one-shot gate, so only the first of load-finished or error is
 * reported. Navigations are intercepted only while commandPending is set, and the URL is turned
 * into an open command that runs in the page.
 */
package com.elvelin.inventory.renderer.internal.mraid.view

import ads.format.AdFormat2
import ads.vast.log.LogDispatcher
import ads.vast.log.Logger2
import ads.vast.log.Logger2.LogTag
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.mraid.AdSize
import app.mraid.MraidCommand2
import app.mraid.executeJavaScript
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import renderer.RendererError
import renderer.RendererErrorCode
import java.util.concurrent.atomic.AtomicBoolean

/**
 * preloadInBackground selects the "hidden" state and the LOAD_FAILED error code. expanded only
 * matters when preloadInBackground is false.
 */
internal class MraidWebViewClient(
    private val scope: CoroutineScope,
    private val displayMetrics: AdSize,
    private val preloadInBackground: Boolean,
    private val expanded: Boolean,
    private val placement: AdFormat2,
    private val onPageLoadFinished: () -> Unit,
    private val onShowError: (RendererError) -> Unit,
) : WebViewClient() {

    companion object {
        val visualStateTimeout: Duration = 50.milliseconds
    }

    /**
     * A navigation is intercepted only while this is true. Each check clears it, so setting it
     * once allows one interception.
     */
    val commandPending: AtomicBoolean = AtomicBoolean(false)

    /**
     * Whichever comes first, onPageLoadFinished or onShowError, sets this. Every later attempt
     * sees true and is skipped or only logged.
     */
    private val errorReported: AtomicBoolean = AtomicBoolean(false)

    private fun handleCommandUrl(webView: WebView?, url: Uri?): Boolean {
        logMessage("opening url: $url")

        // getAndSet consumes the flag atomically. Returning false lets the WebView load the URL
        // itself.
        if (!commandPending.getAndSet(false)) {
            return false
        }

        // The navigation is reported as handled at once. A URL that OpenCommand rejects is logged
        // and dropped inside the coroutine.
        scope.launch(Dispatchers.Main) {
            val command = runCatching {
                MraidCommand2.OpenCommand(url.toString())
            }.getOrElse {
                logWarning("Could not parse url", it)
                return@launch
            }
            webView?.executeJavaScript(command)
        }

        return true
    }

    private fun logMessage(message: String, throwable: Throwable? = null) {
        Logger2.debug(tag = LogTag.MRAID, message = "[MraidWebViewClient] $message", throwable = throwable)
    }

    @Suppress("SameParameterValue")
    private fun logWarning(message: String, throwable: Throwable? = null) {
        Logger2.debug(LogTag.MRAID, message = "[MraidWebViewClient] $message", throwable = throwable)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        logMessage("onPageFinished")
        super.onPageFinished(view, url)
        scope.launch(Dispatchers.Main) {
            listOf(
                MraidCommand2.LogLevelCommand(LogDispatcher.hasListeners()),
                MraidCommand2.PlacementTypeCommand(placement),
                MraidCommand2.StateChangeEventCommand(
                    when {
                        preloadInBackground -> "hidden"
                        expanded -> "expanded"
                        else -> "default"
                    }
                ),
                MraidCommand2.ViewableChangeEventCommand(true),
                MraidCommand2.SupportsCommand(),
                MraidCommand2.ScreenSizeCommand(displayMetrics),
                MraidCommand2.SetReadyEventCommand,
                MraidCommand2.ExposureChangeCommand(true, displayMetrics),
            ).forEach {
                // Commands are sent in list order, each with the 50 ms visualStateTimeout, so
                // ready and exposure come after state and size.
                view.executeJavaScript(it, visualStateTimeout)
            }

            runCatching {
                // A random id lets onComplete ignore callbacks that belong to other requests.
                val callbackId = Random.Default.nextLong()
                view.postVisualStateCallback(
                    callbackId,
                    object : WebView.VisualStateCallback() {
                        override fun onComplete(requestId: Long) {
                            if (requestId == callbackId && !errorReported.getAndSet(true)) {
                                onPageLoadFinished()
                            }
                        }
                    }
                )
            }.onFailure { throwable ->
                when (throwable) {
                    is IllegalStateException -> {
                        logMessage("Renderer webview was destroyed before visual state callback was completed", throwable)
                        // The renderer is gone; the page is still reported as loaded.
                        if (!errorReported.getAndSet(true)) {
                            onPageLoadFinished()
                        }
                    }

                    else -> {
                        // Exceptions other than IllegalStateException are rethrown inside the
                        // coroutine.
                        throw throwable
                    }
                }
            }
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        logMessage("onReceivedError request=$request errorCode=${error?.errorCode} errorDesc=${error?.description}")
        // Sub-resource failures are ignored. A null request gives null here, not false, so it is
        // treated like a main-frame error.
        if (request?.isForMainFrame == false) return
        when (error?.errorCode) {
            // Only these four WebViewClient error codes are handled. Any other code, or a null
            // error, is ignored.
            ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_TIMEOUT, ERROR_UNSUPPORTED_SCHEME -> {
                val rendererError = RendererError(
                    code = if (preloadInBackground) RendererErrorCode.LOAD_FAILED else RendererErrorCode.SHOW_FAILED,
                    message = "WebView error, errorCode=${error.errorCode} message=${error.description}",
                )
                // If the gate is already taken, because the load finished or an error was reported
                // earlier, this error is only logged.
                if (errorReported.getAndSet(true)) {
                    logMessage("WebView error after content was loaded, propagating show error: $rendererError")
                } else {
                    onShowError(rendererError)
                }
            }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        return handleCommandUrl(view, request.url)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // The older String overload parses the URL and goes through the same single-use
        // interception path.
        return handleCommandUrl(view, url?.let { Uri.parse(it) })
    }
}
