/*
 * Drives one VAST video ad from raw XML through playback to an optional end card.
 * preprocessContentAsync parses the XML in the coroutine scope, picks a media config, loads the
 * companion into a fresh EndCardBuilder and preloads the video, then reports Loaded or LoadFailed
 * to the VastEventReceiver. The player calls back into onVideoEvent, which republishes every event
 * on videoEvents and then forwards it to the event tracker, the optional OM controller and the
 * receiver. Progress is exposed through stateFlow: INITIALIZED, VIDEO_PRELOADING, VIDEO_PRELOADED,
 * VIDEO_SHOWING, then SHOWING_END_CARD or DONE. reset returns to INITIALIZED so the controller can
 * load again.
 */
package app.endcard

import ads.renderer.RendererSettings
import ads.vast.VastXmlContentParser
import ads.vast.VastXmlContentParser.VastParseResult
import ads.vast.config.VastCreativePicker
import ads.vast.config.VastMediaConfig
import ads.vast.log.Logger2
import ads.vast3.VastEventTracker
import welvatia.PlaybackHook
import welvatia.PlaybackProgressHookScheduler
import android.app.Activity
import android.net.Uri
import android.view.View
import app.clickthrough.ClickThroughOpener
import app.omid.verification.OmController
import utils.removeFromParent
import app.vast.player.VastVideoPlayerView
import app.event.VideoEvent
import app.event.VideoEvent.*
import com.iab.omid.library.aurion11.adsession.FriendlyObstructionPurpose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import renderer.RendererError
import renderer.RendererErrorCode
import galravio.VastEvent
import galravio.VastEventReceiver
import java.util.concurrent.atomic.AtomicBoolean

/**
 * omController is nullable, and every OM call below uses a safe call, so measurement is skipped
 * when it is null.
 */
class VastController(
    private val activity: Activity,
    private val vastCreativePicker: VastCreativePicker,
    private val omController: OmController?,
    private val rendererSettings: RendererSettings,
    private val vastEventReceiver: VastEventReceiver,
    private val scope: CoroutineScope
) {

    /**
     * Set only after a successful parse and pick; until then onVideoEvent emits events on the flow
     * but dispatches nothing else.
     */
    private var mediaConfig: VastMediaConfig? = null
    /**
     * Built from the same media config as mediaConfig and assigned just before it, so both are
     * non-null together once a load succeeds.
     */
    private var eventTracker: VastEventTracker? = null
    /**
     * Reported to OM as a CLOSE_AD obstruction when the media session is created on VIDEO_PLAY, so
     * it must be set before playback starts to be included.
     */
    private var closeAdView: View? = null

    private var endCardBuilder = EndCardBuilder()

    /**
     * Holds one hook that enables click-through after enableClickAfter; VIDEO_PLAY and
     * VIDEO_RESUMED resume it and VIDEO_PAUSED pauses it.
     */
    private val progressTimer =
        PlaybackProgressHookScheduler(
            scope = scope,
            hooks =
                arrayOf(
                    PlaybackHook(
                        durationMs = rendererSettings.enableClickAfter?.inWholeMilliseconds,
                        action = this::enableClickThrough
                    )
                )
        )
    /**
     * The player receives onVideoEvent as its callback, so its playback events go through the same
     * dispatch as the controller's own caching events.
     */
    val player =
        VastVideoPlayerView(activity, this::onVideoEvent, rendererSettings, scope)
    /**
     * Guards against sending Completed twice for one load; both reset and preprocessContentAsync
     * clear it.
     */
    private val completionSent = AtomicBoolean(false)

    enum class State {
        INITIALIZED,
        VIDEO_PRELOADING,
        VIDEO_PRELOADED,
        VIDEO_SHOWING,
        SHOWING_END_CARD,
        DONE
    }

    /**
     * Kept private and mutable; outside code reads it only through the read-only stateFlow.
     */
    private val state: MutableStateFlow<State> = MutableStateFlow(State.INITIALIZED)
    val stateFlow: StateFlow<State>
        get() = state.asStateFlow()

    /**
     * Created on first use, which is either the first emit or the first collector.
     */
    val videoEvents: MutableSharedFlow<VideoEvent> by lazy { createVideoEventFlow() }

    fun reset() {
        logInfo("cleanup")
        state.value = State.INITIALIZED
        completionSent.set(false)
        player.cleanup()
    }

    /**
     * Detaches the player from any current parent so the caller can attach it; the state becomes
     * VIDEO_SHOWING whatever the preload state was.
     */
    fun showContent(): View {
        logInfo("showContent")
        player.showVideo()
        player.removeFromParent()
        state.value = State.VIDEO_SHOWING
        return player
    }

    fun setCloseAdView(view: View?) {
        this.closeAdView = view
    }

    /**
     * The state is set synchronously before the launch, so observers see VIDEO_PRELOADING at once;
     * the outcome arrives later through vastEventReceiver.
     */
    fun preprocessContentAsync(content: String) {
        logInfo("preprocessContentAsync")

        state.value = State.VIDEO_PRELOADING
        completionSent.set(false)

        scope.launch {
            val parseResult = VastXmlContentParser.parse(content)

            when (parseResult) {
                is VastParseResult.Success -> {
                    val response = parseResult.vastResponse
                    val mediaConfig: VastMediaConfig? =
                        vastCreativePicker.pickVastMediaConfig(response)
                    if (mediaConfig != null) {
                        eventTracker = VastEventTracker(mediaConfig)
                        this@VastController.mediaConfig = mediaConfig
                        // A new builder per load, so a media config without a companion leaves no
                        // earlier ad's end card.
                        endCardBuilder = EndCardBuilder()
                        mediaConfig.companion?.let {
                            endCardBuilder.loadCompanion(it)
                        }
                        mediaConfig.mediaFile?.url?.let { videoUrl ->
                            onVideoEvent(VIDEO_CACHING_STARTED)
                            // The Boolean returned by preloadVideo decides between the loaded path
                            // and the failed path.
                            val success = player.preloadVideo(videoUrl)
                            if (success) {
                                onVideoEvent(VIDEO_CACHING_ENDED)
                                onVideoEvent(VIDEO_PRELOADED)
                                state.value = State.VIDEO_PRELOADED
                                vastEventReceiver.send(VastEvent.Loaded)
                            } else {
                                // Because the tracker and media config are already set, this event
                                // reaches the VIDEO_PRELOAD_FAILED branch, which sends LoadFailed
                                // to the receiver.
                                onVideoEvent(VIDEO_PRELOAD_FAILED)
                                state.value = State.DONE
                            }

                        }
                    } else {
                        vastEventReceiver.send(
                            VastEvent.LoadFailed(
                                RendererError(RendererErrorCode.LOAD_FAILED,
                                    "Could not parse media config")
                            )
                        )
                    }
                }
                is VastParseResult.Failure -> {
                    vastEventReceiver.send(
                        VastEvent.LoadFailed(
                            RendererError(RendererErrorCode.LOAD_FAILED,
                                "Parsing error: ${parseResult.message}")
                        )
                    )
                }
            }
        }
    }

    /**
     * The emit is launched rather than awaited, so a full buffer suspends the launched coroutine,
     * not the caller; it runs before the null checks, so caching events still reach collectors.
     */
    fun onVideoEvent(event: VideoEvent) {
        logInfo("onVideoEvent event=$event")
        scope.launch {
            videoEvents.emit(event)
        }

        // Local copies let the nullable fields be smart-cast for the rest of the dispatch.
        val eventTracker = eventTracker
        if (eventTracker == null) {
            logInfo("onEvent - VastEventTracker not yet initialised")
            return
        }

        val mediaConfig = mediaConfig
        if (mediaConfig == null) {
            logInfo("onEvent - VastMediaConfig not yet initialised")
            return
        }

        when (event) {
            // Caching and preload progress events only reach collectors of videoEvents.
            VIDEO_CACHING_STARTED -> Unit
            VIDEO_CACHING_ENDED -> Unit
            VIDEO_PRELOADED -> Unit
            // Preload failure is reported to the receiver here rather than in
            // preprocessContentAsync.
            VIDEO_PRELOAD_FAILED -> {
                vastEventReceiver.send(
                    VastEvent.LoadFailed(
                        RendererError(RendererErrorCode.LOAD_FAILED, "VIDEO_PRELOAD_FAILED")
                    )
                )
            }
            // The OM media session starts at play, using the player view and the obstructions
            // known at that moment.
            VIDEO_PLAY -> {
                progressTimer.resume()
                omController?.initMediaAdSession(
                    adView = player.exoPlayerView,
                    friendlyObstructions = buildFriendlyObstructions(),
                    vastMediaConfig = mediaConfig
                )
            }
            VIDEO_SHOWN -> {
                vastEventReceiver.send(VastEvent.Shown)
                eventTracker.onVideoShown()
                // The duration is read when the video is shown, which is the value OM receives as
                // the ad length.
                val videoDuration = player.duration
                omController?.startMediaAdEvent(videoDuration, player.volume)
            }
            VIDEO_STARTED -> {
                eventTracker.onVideoStarted()
            }
            VIDEO_FIRST_QUARTILE -> {
                eventTracker.onVideoFirstQuartile()
                omController?.firstMediaAdEvent()
            }
            VIDEO_MIDPOINT -> {
                eventTracker.onVideoMidpoint()
                omController?.midMediaAdEvent()
            }
            VIDEO_THIRD_QUARTILE -> {
                eventTracker.onVideoThirdQuartile()
                omController?.thirdMediaAdEvent()
            }
            // Only the receiver notification is limited to once; the tracker, controls, OM and end
            // card steps run on every completion event.
            VIDEO_COMPLETED -> {
                // The completion event is sent to the receiver only once
                if (!completionSent.getAndSet(true)) {
                    vastEventReceiver.send(VastEvent.Completed)
                }
                eventTracker.onVideoCompleted()
                player.controls.hide()
                omController?.completeMediaAdEvent()
                // After a completion with no end card, the state stays where it was; a skip with
                // no end card moves it to DONE instead.
                showEndCard(finishIfUnavailable = false)
            }
            VIDEO_SKIPPED -> {
                eventTracker.onVideoSkipped()
                player.controls.hide()
                omController?.skippedMediaAdEvent()
                showEndCard(finishIfUnavailable = true)
            }
            VIDEO_PAUSED -> {
                progressTimer.pause()
                eventTracker.onVideoPaused()
                omController?.pauseMediaAdEvent()
            }
            VIDEO_RESUMED -> {
                progressTimer.resume()
                eventTracker.onVideoResumed()
                omController?.resumeMediaAdEvent()
            }
            VIDEO_MUTED -> {
                eventTracker.onVideoMuted()
                omController?.volumeMediaAdEvent(player.volume)
            }
            VIDEO_UNMUTED -> {
                eventTracker.onVideoUnmuted()
                omController?.volumeMediaAdEvent(player.volume)
            }
            VIDEO_CLICKED -> {
                val mediaClickThroughUrl = mediaConfig.mediaClickThrough
                // A missing or empty URL returns before tracking, so no click is counted.
                if (mediaClickThroughUrl.isNullOrEmpty()) {
                    logWarning("No click through url present")
                    return
                }
                // runCatching turns a parse exception into null, so both failure kinds take the
                // warning path below.
                val clickThroughUri = runCatching { Uri.parse(mediaClickThroughUrl) }.getOrNull()
                if (clickThroughUri == null) {
                    logWarning("Malformed click through url: $mediaClickThroughUrl")
                    return
                }
                // The URL is opened first, and tracking, the Clicked event and OM follow only when
                // parsing succeeded.
                ClickThroughOpener.open(activity, clickThroughUri, rendererSettings.useInlineInstall)
                eventTracker.onVideoClicked()
                vastEventReceiver.send(VastEvent.Clicked)
                omController?.clickMediaAdEvent()
            }
            VIDEO_CLOSED -> {
                eventTracker.onVideoClosed()
                omController?.finish()
            }
            VIDEO_END_CARD_SHOW -> {
                eventTracker.onEndCardShown()
            }
            VIDEO_END_CARD_CLICK -> {
                // An end card click sends the same Clicked event to the receiver as a video click.
                vastEventReceiver.send(VastEvent.Clicked)
                eventTracker.onEndCardClicked()
            }
            VIDEO_END_CARD_CLOSE -> {
                eventTracker.onEndCardClosed()
            }
            VIDEO_ERROR -> {
                eventTracker.onVideoError()
                vastEventReceiver.send(
                    VastEvent.ShowFailed(
                        RendererError(RendererErrorCode.SHOW_FAILED, "VIDEO_ERROR")
                    )
                )
            }
        }
    }

    /**
     * With Map plus, an entry in the right operand wins, so the close view is tagged CLOSE_AD even
     * if the player map already lists it.
     */
    private fun buildFriendlyObstructions(): Map<View, FriendlyObstructionPurpose> {
        val exoPlayerConfiguredViews = player.friendlyObstructions
        val closeAdMap = closeAdView?.let {
            mapOf(it to FriendlyObstructionPurpose.CLOSE_AD)
        }
        return exoPlayerConfiguredViews + closeAdMap.orEmpty()
    }

    private fun logInfo(message: String) {
        Logger2.debug(Logger2.LogTag.VAST, "[VastController] $message")
    }

    private fun logWarning(message: String) {
        Logger2.warn(Logger2.LogTag.VAST, "[VastController] $message")
    }

    /**
     * Runs as the progress timer's hook once the configured delay has passed.
     */
    private fun enableClickThrough() {
        player.setClickEnabled(true)
    }

    private fun showEndCard(finishIfUnavailable: Boolean) {
        // Runs on Main because showing the end card goes through the player's view; the state
        // changes only after the attempt has finished.
        scope.launch(Dispatchers.Main) {
            val endCardAvailable = showEndCardIfAvailable()
            if (endCardAvailable) {
                state.value = State.SHOWING_END_CARD
            } else if (finishIfUnavailable) {
                state.value = State.DONE
            }
        }
    }

    private suspend fun showEndCardIfAvailable(): Boolean {
        // A null HTML means no companion was loaded for this ad, because the builder is replaced
        // on each load.
        val endCardHtml = endCardBuilder.endCardHtml ?: return false
        val endCardWebView = player.loadEndCard(endCardHtml)
        if (endCardWebView != null) {
            // OM's main ad view is switched to the end card web view, so later measurement refers
            // to it rather than the video.
            omController?.updateMainAdView(endCardWebView)
            return true
        }
        return false
    }

    /**
     * With replay 0, a collector that starts late misses earlier events; up to 10 events can be
     * buffered before an emitter suspends.
     */
    private fun createVideoEventFlow() =
        MutableSharedFlow<VideoEvent>(
            replay = 0,
            extraBufferCapacity = 10,
            onBufferOverflow = BufferOverflow.SUSPEND
        )
}
