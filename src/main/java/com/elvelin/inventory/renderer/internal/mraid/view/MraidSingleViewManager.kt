/*
 * Runs a single MRAID creative inside a WebView built for the given Activity. render loads the
 * wrapped HTML and starts listening for volume broadcasts, and the WebView client reports back
 * whether the page is ready or has failed. JavaScript calls from the creative come in through a
 * bridge and become ad events for the receiver, plus the optional close, error and reward
 * listeners. Lifecycle methods push viewability, exposure and size commands into the page from
 * coroutines on Dispatchers.Main. When Open Measurement is required, it starts only once the page
 * is ready, and cleanup finishes it before destroying the WebView, with render and cleanup each
 * guarded to run once.
 */
package com.elvelin.inventory.renderer.internal.mraid.view

import ads.format.AdFormat2 as AdFormat
import ads.vast.log.Logger2
import ads.renderer.RendererSettings
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import app.valvabex.AdEvent
import app.valvabex.MraidEventReceiver
import app.clickthrough.ClickThroughOpener
import app.html.HtmlWrapper
import app.mraid.AdSize
import app.mraid.InboundCommandHandler
import app.mraid.MraidCommand
import app.mraid.MraidCommand2 as OutboundCommand
import app.mraid.executeJavaScript
import app.cylalix.OmSettings
import app.resources.R
import com.iab.omid.library.aurion11.Omid
import com.iab.omid.library.aurion11.adsession.AdSession
import com.iab.omid.library.aurion11.adsession.AdSessionConfiguration
import com.iab.omid.library.aurion11.adsession.AdSessionContext
import com.iab.omid.library.aurion11.adsession.CreativeType
import com.iab.omid.library.aurion11.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.aurion11.adsession.ImpressionType
import com.iab.omid.library.aurion11.adsession.Owner
import com.iab.omid.library.aurion11.adsession.Partner
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import renderer.RendererError

/**
 * A [WebView] manager for MRAID WebView ads.
 *
 * When Open Measurement is required by [RendererSettings.omSettings], creates and manages
 * an [AdSession] for viewability measurement: the session is started once the page is
 * ready, friendly obstructions are registered for the close/mute buttons if present, and
 * the session is finished on [cleanup].
 */
class MraidSingleViewManager internal constructor(
    val activity: Activity,
    val content: String,
    private val isExpanded: Boolean,
    private val scope: CoroutineScope,
    private val receiver: MraidEventReceiver,
    private val rendererSettings: RendererSettings,
) {

    /**
     * Every message goes out under the MRAID tag with a fixed prefix, so output from this class
     * can be told apart from others in the same tag.
     */
    private fun log(msg: String) {
        Logger2.debug(Logger2.LogTag.MRAID, "[MraidWebView] $msg")
    }

    /**
     * render registers the volume receiver and cleanup unregisters it, and both go through this
     * same application context.
     */
    private val appContext = activity.applicationContext

    /**
     * True only for a non-expanded ad with background preloading turned on; for example
     * isExpanded=true with preloadInBackground=true gives false. It picks Loaded or Shown, and
     * LoadFailed or ShowFailed, and it is handed to the WebView client.
     */
    private val preloadsInBackground = (!isExpanded) && rendererSettings.preloadInBackground

    /**
     * Looked up only when the first volume broadcast arrives.
     */
    private val audioManager by lazy {
        activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Expanded or fullscreen ads report as interstitial and every other ad as a standard banner;
     * the first access happens inside createWebView, when the client is built.
     */
    private val placementType by lazy {
        if (isExpanded || rendererSettings.isFullscreen) AdFormat.INTERSTITIAL else AdFormat.STANDARD_BANNER
    }
    
    /**
     * Size state shared by the client and the screen-size, size-change and exposure commands; it
     * is also first built inside createWebView.
     */
    private val mraidController by lazy { AdSize(activity, placementType) }
    /**
     * Set by render; onOrientationChange reads it so that no size commands reach a page that has
     * not been loaded.
     */
    private val rendered = AtomicBoolean(false)
    private val cleanedUp = AtomicBoolean(false)
    /**
     * Lets cleanup unregister the volume receiver only when render has actually registered it.
     */
    private val receiverRegistered = AtomicBoolean(false)
    /**
     * Main-looper handler, so the WebView calls in cleanup run on the main thread whichever thread
     * calls cleanup.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    /**
     * Open Measurement ad session, created when [OmSettings.isOmRequired] is true.
     */
    private var adSession: AdSession? = null
    /**
     * Each listener is read when its command arrives and invoked with ?., so one left null is
     * skipped: onClose on Unload, onCloseCommand on Close, onError after a page error,
     * onRewardGranted after a reward.
     */
    private var onClose: (() -> Unit)? = null
    private var onCloseCommand: (() -> Unit)? = null
    private var onError: (() -> Unit)? = null
    private var onRewardGranted: (() -> Unit)? = null

    /**
     * Converts the music-stream volume to a percentage for the page; for example volume 7 of a
     * maximum of 15 gives 46.67, which rounds to 47. The command is sent from a Main-dispatcher
     * coroutine, where WebView calls must run.
     */
    private val volumeObserver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Comparing through ?. returns false for a null intent as well as for any other
            // action.
            if (intent?.action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                scope.launch(Dispatchers.Main) {
                    webView.executeJavaScript(OutboundCommand.AudioVolumeChangeCommand((volume * 100.0f / maxVolume).roundToInt())
                    )
                }
            }
        }
    }

    /**
     * Built during construction, so the client and the bridge are wired before any public method
     * runs. It must stay below preloadsInBackground, which createWebView reads; declared earlier,
     * that field would still be false.
     */
    val webView: WebView = createWebView()

    @SuppressLint("ClickableViewAccessibility", "SetJavaScriptEnabled")
    private fun createWebView(): WebView {
        val wv = WebView(activity)
        wv.id = 9999
        wv.setBackgroundColor(Color.TRANSPARENT)

        // The MRAID bridge and the creative need JavaScript and DOM storage. Mixed HTTP content is
        // allowed, file access and zoom are off, and the page ignores a wide viewport.
        wv.settings.apply {
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            javaScriptEnabled = true
            useWideViewPort = false
            loadWithOverviewMode = true
            domStorageEnabled = true
            allowFileAccess = false
            setSupportZoom(false)
        }

        wv.apply {
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
        }

        wv.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        // The two lambdas let the client report readiness or failure back into this class; the
        // client also owns commandPending, which the touch listener below sets.
        val webViewClient = MraidWebViewClient(
            scope,
            mraidController,
            preloadsInBackground,
            isExpanded,
            placementType,
            { onWebViewReady() },
            { error -> onWebViewError(error) },
        )
        wv.webViewClient = webViewClient

        // Page scripts call into this name, and every inbound command is routed through
        // onInboundCommand.
        wv.addJavascriptInterface(
            InboundCommandHandler { inboundCommand -> onInboundCommand(inboundCommand) },
            "AndroidMraidInterface"
        )

        // On each press and release the WebView takes focus if needed and marks a command as
        // pending on the client; returning false lets the WebView still handle the touch itself.
        wv.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                    if (!v.hasFocus()) {
                        v.requestFocus()
                    }
                    webViewClient.commandPending.set(true)
                }
            }
            false
        }
        return wv
    }

    /**
     * Called by [MraidWebViewClient] once the page is ready.
     * Notifies the receiver and, if OM is required, starts the [AdSession].
     */
    private fun onWebViewReady() {
        // Preloaded pages report Loaded, and others report Shown, as onWebViewError does.
        if (preloadsInBackground) {
            receiver.send(AdEvent.Loaded)
        } else {
            receiver.send(AdEvent.Shown)
        }

        // The OM session starts only here, after the page is ready, so the registered WebView
        // already holds content.
        if (rendererSettings.omSettings.isOmRequired) {
            val omSettingsOnReady = rendererSettings.omSettings
            startOmSession(omSettingsOnReady)
        } else {
            log("OM disabled for ${this.placementType} ad")
        }
    }

    /**
     * Mirrors onWebViewReady, sending LoadFailed when preloading and ShowFailed otherwise; onError
     * runs only after the event has been sent.
     */
    private fun onWebViewError(error: RendererError) {
        if (preloadsInBackground) {
            receiver.send(AdEvent.LoadFailed(error))
        } else {
            receiver.send(AdEvent.ShowFailed(error))
        }
        this.onError?.invoke()
    }

    /**
     * Open sends Clicked before the URL is opened. Close only calls onCloseCommand and sends no
     * event, while Unload sends Closed and then calls onClose. Commands without a branch are only
     * logged.
     */
    private fun onInboundCommand(inboundCommand: MraidCommand) {
        log("inboundCommand: ${inboundCommand}")
        when (inboundCommand) {
            is MraidCommand.Open -> {
                receiver.send(AdEvent.Clicked)
                // Opens the click-through URL from the Activity and passes the inline-install
                // setting through.
                ClickThroughOpener.open(
                    activity,
                    inboundCommand.url,
                    rendererSettings.useInlineInstall
                )
            }

            is MraidCommand.Close -> {
                onCloseCommand?.invoke()
            }

            is MraidCommand.Unload -> {
                receiver.send(AdEvent.Closed)
                onClose?.invoke()
            }

            is MraidCommand.CustomClose -> {
                receiver.send(AdEvent.UseCustomClose)
            }

            is MraidCommand.Expand -> {
                receiver.send(AdEvent.Expand)
            }

            is MraidCommand.RewardGranted -> {
                receiver.send(AdEvent.OnRewardReceived)
                this.onRewardGranted?.invoke()
            }

            else -> {
                log(inboundCommand.toString())
            }
        }
    }

    //region Open Measurement

    /**
     * Creates an [AdSession] backed by an HTML OMID session context, registers
     * the WebView, attaches friendly obstructions, and starts the session.
     */
    private fun startOmSession(omSettings: OmSettings) {
        log("configure and start OM Session")

        // Ensure OM SDK is active before starting a session
        if (!Omid.isActive()) {
            log("OM was not active, activating now...")
            // Pass application context
            Omid.activate(webView.context.applicationContext)
        }
        log("OM is active: ${Omid.isActive()} ")

        val creativeType = CreativeType.HTML_DISPLAY
        val impressionType = ImpressionType.BEGIN_TO_RENDER
        val owner = Owner.JAVASCRIPT
        // Both impression and media events are owned by JavaScript, and the final false leaves
        // verification scripts not isolated.
        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            creativeType,
            impressionType,
            owner,
            owner,
            false
        )
        val partner = Partner.createPartner(
            omSettings.omPartnerName,
            omSettings.sdkVersionName
        )
        log("OM partner: ${partner.name}, version: ${partner.version}")
        // Binds the partner to this WebView; the two nulls are the content URL and the custom
        // reference data.
        val context = AdSessionContext.createHtmlAdSessionContext(
            partner,
            webView,
            null,
            null
        )
        val newAdSession = AdSession.createAdSession(adSessionConfiguration, context)
        log("OM created ad session")
        // The WebView is registered as the view whose viewability is measured.
        newAdSession.registerAdView(webView)
        log("OM registered webview $webView")

        // Friendly obstructions over the close/mute UI elements, if present.
        activity.findViewById<android.widget.LinearLayout>(R.id.closeButtonContainer)?.let {
            newAdSession.addFriendlyObstruction(
                it,
                FriendlyObstructionPurpose.CLOSE_AD,
                "This is the close ad button"
            )
        }
        activity.findViewById<View>(R.id.closeButton)?.let {
            newAdSession.addFriendlyObstruction(
                it,
                FriendlyObstructionPurpose.CLOSE_AD,
                "This is the close ad button"
            )
            log("OM registering friendly obstruction for CLOSE button")

        }
        activity.findViewById<View>(R.id.soundButton)?.let {
            newAdSession.addFriendlyObstruction(
                it,
                FriendlyObstructionPurpose.OTHER,
                "This is the mute sound button"
            )
            log("OM registering friendly obstruction for SOUND button")

        }

        // Stored before start, so cleanup still finishes the session even if start throws below.
        adSession = newAdSession

        // Errors from start are logged and swallowed, so a failed OM start does not stop the ad
        // from showing.
        try {
            newAdSession.start()
            log("OM started ad session")

        } catch (e: IllegalArgumentException) {
            log("OM AdSession error: $e")
        } catch (e: IllegalStateException) {
            log("OM AdSession error: $e")
        }
    }

    //endregion

    fun onOrientationChange() {
        log("onOrientationChange")
        if (!rendered.get()) return

        scope.launch(Dispatchers.Main) {
            val commands = listOf(
                OutboundCommand.ScreenSizeCommand(mraidController),
                OutboundCommand.SizeChangeEventCommand(mraidController),
                OutboundCommand.ExposureChangeCommand(true, mraidController)
            )
            for (command in commands) {
                webView.executeJavaScript(command,
                    MraidWebViewClient.visualStateTimeout
                )
            }
        }
    }

    /**
     * Pauses the WebView, then tells the page it is not viewable and has no exposure; onResume
     * below does the reverse with viewable and full exposure.
     */
    fun onPause() {
        log("onPause")
        scope.launch(Dispatchers.Main) {
            webView.onPause()

            webView.executeJavaScript(OutboundCommand.ViewableChangeEventCommand(false)
            )

            webView.executeJavaScript(OutboundCommand.ExposureChangeCommand(false, mraidController)
            )
        }
    }

    fun onResume() {
        log("onResume")
        scope.launch(Dispatchers.Main) {
            webView.onResume()

            webView.executeJavaScript(OutboundCommand.ViewableChangeEventCommand(true)
            )

            webView.executeJavaScript(OutboundCommand.ExposureChangeCommand(true, mraidController)
            )
        }
    }

    /**
     * Only a non-expanded ad gets the "default" state change, and only when background preloading
     * is on. Because isExpanded is false in that branch, this matches preloadsInBackground; every
     * other case does nothing beyond logging.
     */
    fun onShow() {
        scope.launch(Dispatchers.Main) {
            if (isExpanded) {
                log("onShow no-op for expanded")
            } else if (rendererSettings.preloadInBackground) {
                log("onShow no-op due to preloadInBackground == false")
                webView.executeJavaScript(OutboundCommand.StateChangeEventCommand("default")
                )
            } else {
                log("onShow no-op due to preloadInBackground == false")
            }
        }
    }


    /**
     * getAndSet makes a second call return before the content is loaded again or the receiver
     * registered twice. The content is wrapped with the OM flag, and the asset base URL lets
     * relative references resolve to app assets.
     */
    fun render() {
        log("render")
        if (rendered.getAndSet(true)) {
            log("already rendered")
            return
        }

        val html = HtmlWrapper.wrapHtml(content, rendererSettings.omSettings.isOmRequired)
        webView.loadDataWithBaseURL(
            "file:///android_asset/",
            html,
            "text/html",
            "UTF-8",
            null
        )

        appContext.registerReceiver(
            volumeObserver,
            IntentFilter("android.media.VOLUME_CHANGED_ACTION")
        )
        receiverRegistered.set(true)
    }

    /**
     * Each setter replaces the previous listener, and passing null clears it.
     */
    fun setOnClose(listener: (() -> Unit)?) {
        this.onClose = listener
    }

    fun setOnCloseCommand(listener: (() -> Unit)?) {
        this.onCloseCommand = listener
    }

    fun setOnError(listener: (() -> Unit)?) {
        this.onError = listener
    }

    fun setOnRewardGranted(listener: (() -> Unit)?) {
        this.onRewardGranted = listener
    }

    /**
     * The pause block and the destroy go through the same main handler. Without a session, the
     * destroy is queued after the pause block, so the pause runs first. With a session, it is
     * finished at once and the destroy waits 1000 ms. Failures while unregistering or pausing are
     * ignored.
     */
    fun cleanup() {
        log("cleanup")
        if (cleanedUp.getAndSet(true)) {
            log("cleanup no-op (already cleaned)")
            return
        }
        if (receiverRegistered.getAndSet(false)) {
            runCatching { appContext.unregisterReceiver(volumeObserver) }
        }
        // Stop any in-flight media before the WebView is destroyed; runs on the
        // main thread and ignores any error thrown while doing so.
        handler.post {
            runCatching {
                // Signal not viewable first, then pause the WebView.
                log("cleanup: signaling not viewable to stop media")
                webView.evaluateJavascript(
                    OutboundCommand.ViewableChangeEventCommand(false).script,
                    null
                )
                webView.onPause()
                webView.evaluateJavascript(
                    OutboundCommand.ExposureChangeCommand(false, mraidController).script,
                    null
                )
            }
        }
        // Copied to a local, so the null check and the finish call act on the same session.
        val session = this.adSession
        if (session != null) {
            log("OM finishing ad session")
            session.finish()

            // allow time for the session to flush before destroying the WebView
            handler.postDelayed({
                log("destroying webview after OM flush delay")
                webView.destroy()
            }, 1000)
        } else {
            handler.post {
                log("destroying webview")
                webView.destroy()
            }
        }
    }

    companion object
}
