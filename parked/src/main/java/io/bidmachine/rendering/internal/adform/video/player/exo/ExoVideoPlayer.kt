/*
 * Backs the abstract player with a media3 ExoPlayer shown in a PlayerView. The base class's
 * abstract hooks map directly onto ExoPlayer calls, and an inner Player.Listener turns ExoPlayer
 * events into the base class's callbacks. ExoPlayer's own audio-focus handling is turned off, so
 * focus is driven by the base class's AudioFocusManager.
 */
package io.bidmachine.rendering.internal.adform.video.player.exo

import android.content.Context
import android.net.Uri
import android.view.View
import io.bidmachine.media3.common.AudioAttributes
import io.bidmachine.media3.common.MediaItem
import io.bidmachine.media3.common.PlaybackException
import io.bidmachine.media3.common.Player
import io.bidmachine.media3.exoplayer.ExoPlayer
import io.bidmachine.media3.ui.PlayerView
import io.bidmachine.rendering.internal.adform.video.player.AbstractVideoPlayer

internal class ExoVideoPlayer(
    context: Context
) : AbstractVideoPlayer(context) {

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(context)
        .setAudioAttributes(
            AudioAttributes.Builder()
                // media usage, movie content type
                .setUsage(1)
                .setContentType(3)
                .build(),
            /* handleAudioFocus = */ false,
        )
        .build()
        .apply {
            // The listener is attached when the player is built, so state, error, position and
            // volume events reach the base class from the start.
            addListener(ExoListener())
        }

    private val playerView: PlayerView = PlayerView(context).apply {
        player = exoPlayer
        // With the controller disabled, the view shows no playback controls of its own.
        useController = false
    }

    // -------------------------------------------------------------------------
    // Overrides
    // -------------------------------------------------------------------------

    override fun getView(): View {
        return playerView
    }

    override fun setPlayerVolume(volume: Float) {
        exoPlayer.volume = volume
    }

    override fun getPlayerVolume(): Float {
        return exoPlayer.volume
    }

    override fun isPlaying(): Boolean {
        return exoPlayer.isPlaying
    }

    // Loading state is not tracked for this player
    override fun isLoading(): Boolean {
        // Because this returns false, startPlaybackAt always takes the non-playing branch of
        // restorePlayback: stop, reload the remembered URI, then prepare. Playback then starts
        // from onPlayerReady.
        return false
    }

    override fun prepareOnPlayer() {
        exoPlayer.prepare()
    }

    override fun pausePlayer() {
        exoPlayer.pause()
    }

    override fun startPlayer() {
        exoPlayer.play()
    }

    override fun stopPlayer() {
        exoPlayer.stop()
    }

    /**
     * Base cleanup runs first, dropping the listener and stopping focus and progress tracking,
     * before the ExoPlayer is released and detached from the view.
     */
    override fun destroy() {
        super.destroy()
        exoPlayer.release()
        playerView.player = null
    }

    override fun seekPlayerTo(position: Long) {
        exoPlayer.seekTo(position)
    }

    override fun getCurrentPosition(): Long {
        return exoPlayer.currentPosition
    }

    override fun getPlayerDuration(): Long {
        return exoPlayer.duration
    }

    /**
     * Only sets the media item. Nothing loads until prepareOnPlayer calls prepare.
     */
    override fun loadMediaItem(videoUri: Uri) {
        exoPlayer.setMediaItem(
            MediaItem.Builder()
                .setUri(videoUri)
                .build()
        )
    }

    // -------------------------------------------------------------------------
    // Listeners
    // -------------------------------------------------------------------------

    inner class ExoListener : Player.Listener {

        override fun onPlayerError(playbackException: PlaybackException) {
            // handlePlaybackError reports this as a failure if play was requested, otherwise as a
            // plain error.
            handleThrowable(playbackException)
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // Seeks and other jumps report the new position at once, without waiting for the
            // tracker's next tick. onPositionChanged skips repeats of the last value.
            onPositionChanged(newPosition.positionMs)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // READY can be reached again after buffering. onPlayerReady resumes only when a
                // resume was requested and reports started once.
                Player.STATE_READY -> onPlayerReady()
                // notifyCompleted acts only on its first call, so this and the tracker's
                // quartile-driven completion never both report.
                Player.STATE_ENDED -> notifyCompleted()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Playing stopping for any reason, including buffering or ending, pauses focus and
            // progress tracking and reports a pause.
            if (isPlaying) onPlayerResumed() else onPlayerPaused()
        }

        override fun onVolumeChanged(volume: Float) {
            // A mute change is reported only when the volume moves to or from exactly 0.
            onPlayerVolumeChanged(volume)
        }
    }
}
