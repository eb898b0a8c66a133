package io.bidmachine.rendering.internal.adform.video.player

import android.content.Context
import android.net.Uri
import io.bidmachine.rendering.internal.UiTask
import io.bidmachine.rendering.utils.UiUtils
import io.bidmachine.util.AudioFocusManager
import io.bidmachine.util.Error
import io.bidmachine.util.toError
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Lifecycle rule: once completion is reported, `released` is set and every later notification
 * except `onStarted` is dropped until `replay()` clears it. `onStarted` is sent at most once per
 * instance, and a replay does not send it again.
 */
internal abstract class AbstractVideoPlayer(
    context: Context
) : VideoPlayer {

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private var listener: PlayerListener? = null

    /**
     * Once set, errors are treated as fatal failures instead of plain errors.
     */
    @Volatile
    private var playRequested = false

    private var sourceUri: Uri? = null
    /**
     * The position to seek to when playback resumes after the player becomes ready.
     */
    private var lastPosition = 0L

    private val progressTracker = ProgressTracker(TRACK_PROGRESS_DELAY_MS)
    private val audioFocusManager = AudioFocusManager(context)

    private val started = AtomicBoolean(false)
    private val muted = AtomicBoolean(false)
    private val resumeRequested = AtomicBoolean(false)
    private val released = AtomicBoolean(false)
    /**
     * Starts at -1 so that a first reported position of 0 still counts as a change.
     */
    private val lastReportedPosition = AtomicLong(-1)

    /**
     * Stays -1 until the first successful read on ready. Progress checks skip any value of 0 or
     * less.
     */
    private var duration: Long = -1L

    /**
     * Cached duration value.
     */
    override fun getDuration(): Long = duration

    /**
     * Updates cached duration in a fail-safe way.
     *
     * On failure the previously cached value is kept.
     */
    private fun updateDuration() {
        runCatching {
            duration = readDuration()
        }
    }

    /**
     * Applies audio volume to the underlying player.
     */
    abstract fun setPlayerVolume(volume: Float)

    /**
     * Returns the current audio volume of the underlying player.
     */
    abstract fun getPlayerVolume(): Float

    /**
     * Returns `true` when the underlying player is currently playing.
     */
    abstract fun isPlaying(): Boolean

    /**
     * Returns `true` when the underlying player is buffering or otherwise loading.
     *
     * If a player implementation does not expose such a state, it may return `false`.
     */
    abstract fun isLoading(): Boolean

    /**
     * Requests media source loading without starting playback immediately.
     */
    abstract fun prepareOnPlayer()

    /**
     * Pauses active playback in the underlying player without completely stopping
     * the media source.
     */
    abstract fun pausePlayer()

    /**
     * Starts or resumes playback in the underlying player.
     */
    abstract fun startPlayer()

    /**
     * Stops playback in the underlying player.
     */
    abstract fun stopPlayer()

    /**
     * Seeks the underlying player to the specified position.
     *
     * The [position] value is expected to be expressed in milliseconds.
     */
    abstract fun seekPlayerTo(position: Long)

    /**
     * Returns the current playback position from the underlying player.
     *
     * The returned value should be expressed in milliseconds.
     */
    abstract fun getCurrentPosition(): Long

    /**
     * Returns the total media duration from the underlying player.
     *
     * The returned value should be expressed in milliseconds.
     */
    abstract fun getPlayerDuration(): Long

    /**
     * Loads the specified media source into the underlying player without starting playback.
     */
    @Throws(IOException::class)
    abstract fun loadMediaItem(videoUri: Uri)

    /**
     * Stores the passed listener as the active outbound event listener for this player.
     *
     * Only one listener instance is supported at the time.
     */
    override fun setListener(listener: PlayerListener?) {
        this.listener = listener
    }

    /**
     * Loads the media source and remembers it for later reloads.
     */
    override fun setVideoUri(videoUri: Uri) {
        // Errors are swallowed. `sourceUri` is stored only if loading did not throw, so later
        // reloads never use a URI that failed to load.
        runCatching {
            loadSource(videoUri)
            sourceUri = videoUri
        }
    }

    /**
     * Returns the current volume, or `0` if it cannot be read.
     */
    override fun getVolume(): Float = try {
        readVolume()
    } catch (e: Exception) {
        0f
    }

    /**
     * Prepares the media source, reporting an error on failure.
     */
    override fun prepare() {
        try {
            prepareSource()
        } catch (e: Exception) {
            reportError(e)
        }
    }

    /**
     * Plays the media source through concrete player implementation.
     */
    override fun play() {
        try {
            // Set before starting, so an error raised from here on is handled as a failure instead
            // of a plain error.
            playRequested = true
            val resumePosition = if (released.get()) getDuration() else null
            startPlaybackAt(resumePosition)
        } catch (e: Exception) {
            reportFailure(e)
        }
    }

    /**
     * Pauses playback through concrete player implementation.
     */
    override fun pause() {
        runCatching {
            // Cleared so that a ready state arriving after the pause does not restart playback.
            resumeRequested.set(false)
            pauseInternal()
            // Saved so the next resume continues from this position.
            lastPosition = getPlayerPosition()
        }
    }

    /**
     * Seeks playback through concrete player implementation.
     */
    open fun seekTo(position: Long) {
        seekPlayerTo(position)
    }

    /**
     * Pauses playback, seeks to the end and notifies the listener when the player becomes hidden.
     */
    override fun onHidden() {
        // This does nothing before play was requested or after completion.
        if (!playRequested || released.get()) return

        // Pause first so the seek to the end is not followed by further playback.
        pause()
        seekToSafe(getDuration())
        notifyHidden()
    }

    /**
     * Replays the media from the beginning.
     */
    override fun replay() {
        try {
            // Clearing `released` turns notifications back on and allows completion to be reported
            // again.
            released.set(false)
            // This resets only the quartile steps. `onStarted` is not sent again.
            progressTracker.reset()
            startPlaybackAt(0L)
        } catch (e: Exception) {
            reportFailure(e)
        }
    }

    /**
     * Drops the listener, releases audio focus and stops progress tracking.
     */
    override fun destroy() {
        // The listener is dropped first, so callbacks triggered during teardown reach no one.
        listener = null
        audioFocusManager.release()
        stopProgressTracking()
    }

    /**
     * Requests audio focus and restores full volume.
     */
    override fun onFocusGained(value: Int?) {
        audioFocusManager.request()
        setVolumeSafe(1f)
    }

    /**
     * Releases audio focus and mutes playback.
     */
    override fun onFocusLost(value: Int?) {
        audioFocusManager.release()
        setVolumeSafe(0f)
    }

// -------------------------------------------------------------------------
// Internal Playback Logic
// -------------------------------------------------------------------------

    /**
     * Prepares the media source.
     */
    open fun prepareSource() {
        prepareOnPlayer()
    }

    /**
     * Starts playback from the beginning (`0`) or from the specified position.
     *
     * If [position] is `null`, playback continues without seeking.
     *
     * @param position position in milliseconds or `null` to continue from the current position
     */
    private fun startPlaybackAt(position: Long?) {
        // mark we need to play after buffering/loading finished
        resumeRequested.set(true)

        // Buffering/loading depends on player current state
        restorePlayback(isPlaying = readIsLoading(), position = position)
    }

    // -------------------------------------------------------------------------
    // Internal Safe Player Access
    // -------------------------------------------------------------------------

    /**
     * Stops the media source.
     */
    open fun stopSource() {
        stopPlayer()
    }

    /**
     * Safely seeks playback.
     */
    open fun seekToSafe(position: Long) {
        runCatching { seekTo(position) }
    }

    /**
     * Returns current position safely.
     */
    open fun getPosition(): Long? = try {
        getPlayerPosition()
    } catch (e: Exception) {
        null
    }

    /**
     * Returns current position.
     */
    open fun getPlayerPosition(): Long = getCurrentPosition()

    /**
     * Returns duration.
     */
    open fun readDuration(): Long = getPlayerDuration()

    /**
     * Sets volume safely.
     */
    open fun setVolumeSafe(volume: Float) {
        runCatching { applyVolume(volume) }
    }

    /**
     * Sets volume.
     */
    open fun applyVolume(volume: Float) {
        setPlayerVolume(volume)
    }

    /**
     * Returns volume.
     */
    open fun readVolume(): Float = getPlayerVolume()

    /**
     * Returns playback state safely.
     */
    open fun readIsPlaying(): Boolean = try {
        isPlayerPlaying()
    } catch (e: Exception) {
        false
    }

    /**
     * Returns buffering state safely.
     */
    open fun readIsLoading(): Boolean = try {
        isPlayerLoading()
    } catch (e: Exception) {
        false
    }

    /**
     * Returns playback state.
     */
    open fun isPlayerPlaying(): Boolean = isPlaying()

    /**
     * Returns buffering state.
     */
    open fun isPlayerLoading(): Boolean = isLoading()

    /**
     * Pauses playback.
     */
    open fun pauseInternal() {
        pausePlayer()
    }

    /**
     * Starts playback.
     */
    open fun startInternal() {
        startPlayer()
    }

    /**
     * Loads media source.
     */
    @Throws(IOException::class)
    open fun loadSource(videoUri: Uri) {
        loadMediaItem(videoUri)
    }

    // -------------------------------------------------------------------------
    // Playback Callbacks
    // -------------------------------------------------------------------------

    /**
     * Called when player has finished buffering and is ready to continue playback.
     *
     * Updates cached duration, resumes playback if resume was requested,
     * and notifies external listener.
     */
    open fun onPlayerReady() {
        updateDuration()

        // Only the first ready state after a start request resumes playback. A later ready state,
        // for example after a seek, only refreshes duration and notifies.
        if (resumeRequested.compareAndSet(true, false)) {
            // Seeks to the remembered position before starting.
            restorePlayback(isPlaying = true, position = lastPosition)
        }

        notifyStarted()
    }

    /**
     * Called when underlying player enters playing state.
     *
     * Resumes audio focus and progress tracking.
     */
    open fun onPlayerResumed() {
        audioFocusManager.resume()
        notifyResumed()
        startProgressTracking()
    }

    /**
     * Called when underlying player enters paused state.
     *
     * Pauses audio focus flow and progress tracking.
     */
    open fun onPlayerPaused() {
        audioFocusManager.pause()
        notifyPaused()
        stopProgressTracking()
    }

    /**
     * Called when the underlying player reports a volume change.
     */
    open fun onPlayerVolumeChanged(volume: Float) {
        updateMuted(volume)
        notifyVolumeChanged(volume)
    }

    /**
     * Called when an error occurred during playback or initialization.
     */
    open fun handleThrowable(throwable: Throwable) {
        handlePlaybackError(throwable.toError())
    }

    /**
     * Handles playback error.
     */
    open fun handlePlaybackError(error: Error) {
        // Before play is requested an error only goes to `onError`. After that, it goes to
        // `onFailure` and also ends playback through `notifyCompleted`.
        if (playRequested) {
            notifyFailure(error)
        } else {
            notifyError(error)
        }
    }

    /**
     * Updates mute state based on current volume.
     */
    open fun updateMuted(volume: Float) {
        val newValue = volume == 0f

        // Notifies only on a transition. Muted starts false, so a non-zero volume first reported
        // never triggers a notification, and a repeated 0 notifies once.
        if (!muted.compareAndSet(!newValue, newValue)) return

        notifyMuteChanged(newValue)
    }

    /**
     * Restores playback after seek or resume.
     */
    private fun restorePlayback(isPlaying: Boolean, position: Long?) {
        try {
            // Remember the requested position
            position?.let {
                lastPosition = it
            }

            if (isPlaying) {
                position?.let(::seekToSafe)
                startInternal()
            } else {
                // `resumeRequested` stays true on this path, so `onPlayerReady` later seeks and
                // starts.
                stopSource()
                sourceUri?.let(::loadSource)
                prepareSource()
            }
        } catch (e: Exception) {
            handleThrowable(e)
        }
    }

    // -------------------------------------------------------------------------
    // Tracking
    // -------------------------------------------------------------------------

    open fun startProgressTracking() {
        if (released.get()) return

        progressTracker.start()
    }

    open fun stopProgressTracking() {
        progressTracker.stop()
    }

    // -------------------------------------------------------------------------
    // Notification Dispatch
    // -------------------------------------------------------------------------

    open fun notifyStarted() {
        // Sent only once per player instance.
        if (!started.compareAndSet(false, true)) return

        listener?.onStarted(this)
    }

    open fun notifyResumed() {
        if (released.get()) return

        listener?.onResumed(this)
    }

    open fun notifyPaused() {
        if (released.get()) return

        listener?.onPaused(this)
    }

    open fun notifyHidden() {
        if (released.get()) return

        listener?.onHidden(this)
    }

    open fun notifyVolumeChanged(volume: Float) {
        if (released.get()) return

        listener?.onVolumeChanged(this, volume)
    }

    open fun notifyMuteChanged(value: Boolean) {
        if (released.get()) return

        listener?.onMuteChanged(this, value)
    }

    open fun notifyCompleted() {
        // The compare-and-set lets completion fire once even when both the 99% progress step and
        // the end-of-media state report it.
        if (!released.compareAndSet(false, true)) return

        audioFocusManager.release()

        listener?.onCompleted(this)
    }

    open fun notifyFailure(error: Error) {
        if (released.get()) return

        // After reporting the failure, playback is marked complete and `onCompleted` follows.
        listener?.onFailure(this, error)
        notifyCompleted()
    }

    open fun notifyError(error: Error) {
        if (released.get()) return

        listener?.onError(this, error)
    }

    open fun reportError(throwable: Throwable) {
        notifyError(throwable.toError())
    }

    open fun reportFailure(throwable: Throwable) {
        notifyFailure(throwable.toError())
    }

    open fun notifyFirstQuartile() {
        if (released.get()) return

        listener?.onFirstQuartile(this)
    }

    open fun notifyThirdQuartile() {
        if (released.get()) return

        listener?.onThirdQuartile(this)
    }

    open fun notifyMidpoint() {
        if (released.get()) return

        listener?.onMidpoint(this)
    }

    open fun notifyStart() {
        if (released.get()) return

        listener?.onStart(this)
    }

    // -------------------------------------------------------------------------
    // Inner Component
    // -------------------------------------------------------------------------

    private inner class ProgressTracker(
        private val intervalMs: Long
    ) : UiTask {

        private val active = AtomicBoolean(false)
        private val quartileIndex = AtomicInteger(0)

        override fun onRun() {
            // Rechecked because a run may still execute after `stop()` cancels the scheduled task.
            if (!active.get()) return

            // Quartiles advance only while playing, but the position is still reported while
            // paused.
            if (readIsPlaying()) {
                checkProgress()
            }

            onPositionChanged(getPosition())
            // Reschedules itself every 16 ms until stopped.
            UiUtils.onUiThread(this, intervalMs)
        }

        fun start() {
            // Stopping first prevents two self-rescheduling chains from running at once.
            stop()

            active.set(true)

            UiUtils.onUiThread(this)
        }

        fun reset() {
            quartileIndex.set(0)
        }

        fun stop() {
            active.set(false)

            UiUtils.cancelOnUiThread(this)
        }

        fun checkProgress() {
            // Marks are counted against the cached duration, not a fresh read.
            val currentPosition = getPosition() ?: return
            val videoDuration = getDuration()

            if (videoDuration <= 0L) return

            val index = quartileIndex.get()

            // Each step fires once progress passes the next 25% mark (minus 1%)
            if (currentPosition * 100f / videoDuration > index * 25f - 1) {
                when (index) {
                    0 -> notifyStart()
                    1 -> notifyFirstQuartile()
                    2 -> notifyMidpoint()
                    3 -> notifyThirdQuartile()
                    // Above 99% this ends playback.
                    4 -> notifyCompleted()
                }
                quartileIndex.incrementAndGet()
            }
        }
    }

    open fun onPositionChanged(position: Long?) {
        if (position == null) return
        // The position is recorded even after release. Only repeated values are suppressed.
        val lastPos = lastReportedPosition.getAndSet(position)
        if (lastPos == position) return
        if (released.get()) return
        listener?.onProgressChanged(this, position)
    }

    companion object {
        private const val TRACK_PROGRESS_DELAY_MS = 16L
    }
}
