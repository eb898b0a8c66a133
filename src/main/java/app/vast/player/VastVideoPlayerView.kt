/*
 * Plays one preloaded VAST video full-screen through an ExoPlayer, reports playback milestones to
 * the supplied dispatcher, and can replace the video with an MRAID end card. The expected order
 * is: preloadVideo caches a media source, then showVideo attaches the mute controls and prepares
 * that source. After that, the player listener dispatches the start and completion events once
 * each. Pause and resume can come from callers or from the view-tree lifecycle owner found on
 * attach. Both paths share playbackPosition and do nothing once the player is released or an end
 * card is showing. cleanup releases the player, end card and cache, and posts the view removal to
 * the main thread.
 */
package app.vast.player

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.PlayerView
import com.iab.omid.library.aurion11.adsession.FriendlyObstructionPurpose
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import vast.cache.VastVideoCache
import app.ui.MuteControl
import renderer.RendererError
import app.event.VideoEvent
import ads.vast.log.Logger2
import ads.mraid.MraidBannerRenderer
import app.quartile.QuartileTracker
import ads.renderer.RendererListener
import ads.renderer.RendererSettings
import touch.ClickDetectingTouchListener

@SuppressLint("UnsafeOptInUsageError")
class VastVideoPlayerView(
    activity: Activity,
    private val videoEventDispatcher: (VideoEvent) -> Unit,
    private val rendererSettings: RendererSettings,
    private val scope: CoroutineScope
) : FrameLayout(activity) {

    /**
     * These flags let the start and completion events fire at most once until cleanup resets them;
     * getAndSet does the check and the set in one atomic step.
     */
    private val videoStarted = AtomicBoolean(false)
    private val videoCompleted = AtomicBoolean(false)
    /**
     * stopPlayer sets this flag. Once it is true, stopPlayer returns early and pause and resume do
     * nothing, so the player is released only once.
     */
    private val released = AtomicBoolean(false)

    /**
     * Position in milliseconds, used by resume. A value of -1 means the video was never paused,
     * which blocks resume. It is set to the duration when playback ends, so isAtEnd becomes true.
     */
    private var playbackPosition: Long = -1L

    private var mediaSource: MediaSource? = null
    private var endCard: MraidBannerRenderer? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var lifecycleOwner: LifecycleOwner? = null

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        // Records whether onPause really paused. If a caller had already paused the video, onPause
        // returns false, so the later onResume leaves it paused.
        private var wasPaused = false

        override fun onPause(owner: LifecycleOwner) {
            wasPaused = pauseVideoFromLifecycle()
        }

        override fun onResume(owner: LifecycleOwner) {
            if (wasPaused) {
                resumeVideoFromLifecycle()
            }
        }

        // Destroying the owner tears everything down, not just pausing.
        override fun onDestroy(owner: LifecycleOwner) = cleanup()
    }

    private fun logDebug(message: String) = Logger2.debug(Logger2.LogTag.VAST, "[VastVideoPlayerView] $message")

    private fun logError(message: String, e: Throwable? = null) = Logger2.error(Logger2.LogTag.VAST, "[VastVideoPlayerView] $message", e)

    /**
     * Created on first use, for example by showVideo or the first STATE_READY.
     */
    val controls: MuteControl by lazy { createControls() }

    val exoPlayerView: PlayerView
    private val player: ExoPlayer

    private val vastVideoCache: VastVideoCache by lazy { createVastVideoCache() }

    private val quartileTracker: QuartileTracker by lazy { createQuartileTracker() }

    private var clickEnabled: Boolean = false

    var endCardView: View? = null
        private set

    //    PUBLIC API ------------------------------------------------------------------
    val friendlyObstructions: Map<View, FriendlyObstructionPurpose>
        get() = controls.getFriendlyObstructions()
    /**
     * Reported in milliseconds. It is negative while ExoPlayer does not yet know the duration.
     */
    val duration get() = player.duration.toFloat()
    val volume get() = player.volume

    init {
        // The player must exist before createExoPlayerView runs, because that method binds the
        // view to it.
        player = createPlayer()
        exoPlayerView = createExoPlayerView()
        addView(exoPlayerView)
        setBackgroundColor(0xFF000000.toInt())
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun createPlayer(): ExoPlayer {
        val player = ExoPlayer.Builder(context).build()

        player.playWhenReady = true
        // Playback starts muted unless the skip dialog is enabled. createControls passes the
        // opposite flag, so the initial mute state matches the volume.
        player.volume = if (rendererSettings.isSkipDialogEnabled) 1f else 0f
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                logDebug("onPlayerStateChanged - playerState = $playbackState")
                when (playbackState) {
                    Player.STATE_READY -> {
                        // Report VIDEO_SHOWN and VIDEO_STARTED only once when the video first starts
                        val wasVideoStarted = videoStarted.getAndSet(true)
                        if (!wasVideoStarted) {
                            logDebug("Reporting video started for the first time")
                            videoEventDispatcher(VideoEvent.VIDEO_SHOWN)
                            videoEventDispatcher(VideoEvent.VIDEO_STARTED)
                            quartileTracker.startTracking()
                        } else {
                            logDebug("Video already started, not reporting again")
                        }
                        // Remaining time in whole seconds. For example, a 30000 ms video resumed
                        // at 12500 gives (30000 - 12500) / 1000 = 17. Before any pause, the
                        // position -1 is coerced to 0, which gives 30.
                        controls.updateCountdown(((player.duration - playbackPosition.coerceAtLeast(0L)) / 1000).toInt())
                    }

                    Player.STATE_ENDED -> {
                        // Report VIDEO_COMPLETED only once when the video first reaches the end
                        val wasVideoCompleted = videoCompleted.getAndSet(true)
                        if (!wasVideoCompleted) {
                            logDebug("Reporting video completed for the first time")
                            videoEventDispatcher(VideoEvent.VIDEO_COMPLETED)
                        } else {
                            logDebug("Video already completed, not reporting again")
                        }
                        controls.hide()
                        // Storing the full duration makes isAtEnd true, so later lifecycle pauses
                        // and resumes skip a finished video.
                        playbackPosition = player.duration
                    }

                    else -> {
                    }
                }
            }

            // Any playback error ends the ad: it dispatches an error and then a close before
            // tearing everything down.
            override fun onPlayerError(error: PlaybackException) {
                logError("onPlayerError - error = ${error.localizedMessage}")
                videoEventDispatcher(VideoEvent.VIDEO_ERROR)
                // Close the VAST player
                videoEventDispatcher(VideoEvent.VIDEO_CLOSED)
                cleanup()
            }
        })
        return player
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun createExoPlayerView(): PlayerView {
        val exoPlayerView = PlayerView(context)
        exoPlayerView.player = player
        exoPlayerView.useController = false
        // Taps only produce a click event after setClickEnabled(true).
        exoPlayerView.setOnTouchListener(object : ClickDetectingTouchListener() {
            override fun onClick() {
                if (clickEnabled) {
                    videoEventDispatcher(VideoEvent.VIDEO_CLICKED)
                } else {
                    logDebug("Video can't be clicked yet")
                }
            }
        })
        layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return exoPlayerView
    }

    private fun createVastVideoCache() = VastVideoCache(context.applicationContext)

    private fun createControls() = MuteControl(
        context,
        !rendererSettings.isSkipDialogEnabled,
    ) { isMuted ->
        if (isMuted) {
            videoEventDispatcher(VideoEvent.VIDEO_MUTED)
            player.volume = 0f
        } else {
            videoEventDispatcher(VideoEvent.VIDEO_UNMUTED)
            player.volume = 1f
        }
    }

    /**
     * The tracker reads the player on the given scope, forwards its events to the dispatcher, and
     * pushes countdown values to the controls.
     */
    private fun createQuartileTracker() = QuartileTracker(
        player,
        scope,
        { videoEventDispatcher(it) },
        { controls.updateCountdown(it) }
    )

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        observeLifecycle()
    }

    override fun onDetachedFromWindow() {
        // Pausing before the observer is removed means a detached view keeps its position for a
        // later resume.
        pauseVideoFromLifecycle()
        removeLifecycleObserver()
        super.onDetachedFromWindow()
    }

    fun isClickEnabled(): Boolean = clickEnabled

    fun setClickEnabled(enabled: Boolean) {
        clickEnabled = enabled
    }

    fun cleanup() {
        logDebug("cleanup")
        // The observer is removed first, so a lifecycle callback arriving during teardown cannot
        // touch the player.
        removeLifecycleObserver()
        stopPlayer()
        runCatching {
            endCard?.destroy()
        }
        endCard = null
        runCatching {
            vastVideoCache.release()
        }
        // View removal is posted to the main looper, so cleanup can be called from any thread. Any
        // failure is logged rather than thrown.
        mainHandler.post {
            try {
                removeView(exoPlayerView)
                endCardView?.let { removeView(it) }
                endCardView = null
            } catch (t: Throwable) {
                logError("cleanup: view teardown failed", t)
            }
        }
        // The once-only flags are reset, but released stays true, so pause, resume and stopPlayer
        // remain no-ops afterwards.
        videoStarted.set(false)
        videoCompleted.set(false)
    }

    /**
     * Returns true only when the cache produced a source. On failure the earlier mediaSource, if
     * any, is kept.
     */
    suspend fun preloadVideo(mediaSourceUrl: String): Boolean {
        logDebug("onVideoPreload - mediaSourceUrl = $mediaSourceUrl")
        val result = vastVideoCache.preloadMediaSourcePrefix(Uri.parse(mediaSourceUrl))
        result.fold(
            onSuccess = { mediaSource = it },
            onFailure = { logError("onVideoPreload - caching interrupted - ${it.message}", it) }
        )
        return result.isSuccess
    }

    fun showVideo() {
        logDebug("onShowVideo")
        controls.attachTo(this)
        // With no preloaded source nothing is prepared, but VIDEO_PLAY is still dispatched.
        mediaSource?.let { source ->
            player.setMediaSource(source, true)
            player.prepare()
        }
        videoEventDispatcher(VideoEvent.VIDEO_PLAY)
    }

    /**
     * Returns the existing end card view if one is already shown. Otherwise it suspends until the
     * renderer reports either a loaded view or a failure, which yields null.
     */
    suspend fun loadEndCard(content: String): View? {
        logDebug("loadEndCard")
        endCardView?.let { return it }

        val deferred = CompletableDeferred<View?>()
        endCard = MraidBannerRenderer(scope, rendererSettings, listener = object : RendererListener {
            override fun onLoaded() {
                // On load it stops the video, shows the MRAID view and swaps it in for the player
                // view. Setting endCardView afterwards disables lifecycle pause and resume.
                exoPlayerView.videoSurfaceView?.setBackgroundColor(Color.BLACK)
                stopPlayer()
                val newView = endCard?.show(context as Activity)
                newView?.layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                player.playWhenReady = false
                removeView(exoPlayerView)
                newView?.let { addView(it) }
                endCardView = newView
                deferred.complete(newView)
            }

            override fun onShown() {
                videoEventDispatcher(VideoEvent.VIDEO_END_CARD_SHOW)
            }

            override fun onShowFailed(error: RendererError) {
                deferred.complete(null)
            }

            override fun onClicked() {
                videoEventDispatcher(VideoEvent.VIDEO_END_CARD_CLICK)
            }

            override fun onClosed() {
                videoEventDispatcher(VideoEvent.VIDEO_END_CARD_CLOSE)
            }

            override fun onLoadFailed(error: RendererError) {
                deferred.complete(null)
            }

            override fun onCompleted() {}
        })
        // The renderer's callbacks complete the deferred, so await returns only after onLoaded,
        // onLoadFailed or onShowFailed.
        endCard?.load((context as Activity), content)

        return deferred.await()
    }

    fun pauseVideo() {
        pauseVideoFromLifecycle()
    }

    fun resumeVideo() {
        resumeVideoFromLifecycle()
    }

    // PRIVATE HELPERS

    private fun isAtEnd(): Boolean {
        val duration = player.duration
        // An unknown, negative duration counts as not at the end. For example, with a duration of
        // 30000 and a position of 30000 the result is true.
        return duration >= 0 && playbackPosition >= duration
    }

    /**
     * Returns true only when this call actually paused playback. It returns false when the player
     * is released, an end card is shown, playback is already paused, or the video has finished.
     */
    private fun pauseVideoFromLifecycle(): Boolean {
        if (released.get() || endCardView != null) return false
        logDebug("pauseVideoFromLifecycle")
        if (!player.playWhenReady || isAtEnd()) return false
        exoPlayerView.onPause()
        // The position is captured before playback stops, so resume can seek back to it.
        playbackPosition = player.currentPosition
        player.playWhenReady = false
        videoEventDispatcher(VideoEvent.VIDEO_PAUSED)
        quartileTracker.stopTracking()
        return true
    }

    private fun resumeVideoFromLifecycle() {
        if (released.get() || endCardView != null) return
        logDebug("resumeVideoFromLifecycle")
        // A position below zero means nothing was ever paused, so there is nothing to resume.
        if (playbackPosition < 0 || isAtEnd()) return
        exoPlayerView.onResume()
        player.seekTo(playbackPosition)
        player.playWhenReady = true
        videoEventDispatcher(VideoEvent.VIDEO_RESUMED)
        quartileTracker.startTracking()
    }

    private fun observeLifecycle() {
        val activityLifecycleOwner = findViewTreeLifecycleOwner()
        if (activityLifecycleOwner == null) {
            logError("No ViewTreeLifecycleOwner found. Video lifecycle will not be automatic.")
            return
        }
        // An identity check keeps repeated attaches to the same owner from registering the
        // observer twice.
        if (lifecycleOwner === activityLifecycleOwner) return // already observing

        // Detaching from any previous owner first ensures only one lifecycle drives this view.
        removeLifecycleObserver()
        lifecycleOwner = activityLifecycleOwner
        activityLifecycleOwner.lifecycle.addObserver(lifecycleObserver)

        // Resume playback only when the owner is already in the resumed state
        if (activityLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            resumeVideoFromLifecycle()
        }
    }

    private fun removeLifecycleObserver() {
        // This is safe to call when no owner is set. Clearing the owner lets a later attach
        // register again.
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
        lifecycleOwner = null
    }

    private fun stopPlayer() {
        // getAndSet makes the release happen only once, even though both cleanup and the end
        // card's onLoaded call this method.
        if (released.getAndSet(true)) return
        logDebug("Stopping and releasing ExoPlayer")
        // Stop and release are posted to the main looper, and any failure is logged rather than
        // propagated.
        mainHandler.post {
            runCatching {
                player.stop()
                player.release()
            }.onFailure {
                logError("stopPlayer: release failed", it)
            }
        }
        quartileTracker.stopTracking()
    }
}
