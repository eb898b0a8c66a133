/*
 * Tracks an ExoPlayer ad to report its mute state and duration once. trackPlayer records whether
 * the player was muted, muting it if not. If the player is already playing it reports at once;
 * otherwise it listens until playback reaches STATE_READY. dispatchResult detaches the listener
 * before calling back, and release clears the same player and listener state.
 */
package p.haeg.ads

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerAdTracker(
    playerParams: AdRequestData
) : BasePlayer(playerParams), PlayerMuter {

    private var player: ExoPlayer? = null
    private var playerListener: Player.Listener? = null
    private var initialMuteState: MuteState? = null

    init {
        setUp()
    }

    override fun trackPlayer(adObject: Any?, callback: PlayerMuteCallback) {
        if (adObject == null) {
            return
        }

        // The class is checked at runtime so the tracker does nothing when media3 is absent from
        // the app.
        if (!ClassChecker.isClassAvailable("androidx.media3.exoplayer.ExoPlayer")) return

        runIfInstance(ExoPlayer::class.java, adObject) { exoPlayer ->
            if (exoPlayer == null) return@runIfInstance

            initialMuteState = resolveVolumeState(exoPlayer)

            if (exoPlayer.isPlaying) {
                notifyPlaybackEnd(exoPlayer, callback)
                return@runIfInstance
            }

            if (!ClassChecker.isClassAvailable("androidx.media3.common.Player")) return@runIfInstance

            try {
                player = exoPlayer
                playerListener = object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_READY) {
                            notifyPlaybackEnd(exoPlayer, callback)
                        }
                    }
                }

                playerListener?.let { listener ->
                    exoPlayer.addListener(listener)
                }
            } catch (th: Exception) {
                th.logException()
            }
        }
    }

    private fun notifyPlaybackEnd(exoPlayer: ExoPlayer, callback: PlayerMuteCallback) {
        // Mutes again at report time, but reports the state seen when tracking started.
        val currentState = resolveVolumeState(exoPlayer)
        val state = initialMuteState ?: currentState
        dispatchResult(callback, state, exoPlayer.duration)
    }

    /**
     * This has a side effect: a player with non-zero volume is set to 0 and reported UnMuted,
     * while a player already at 0 is reported Muted. On the second call in notifyPlaybackEnd, a
     * player muted here reads as Muted, which is why the first recorded state is preferred.
     */
    private fun resolveVolumeState(exoPlayer: ExoPlayer): MuteState =
        if (exoPlayer.volume == 0f) {
            MuteState.Muted
        } else {
            exoPlayer.volume = 0f
            MuteState.UnMuted
        }

    private fun dispatchResult(
        callback: PlayerMuteCallback,
        state: MuteState,
        creativeEndTime: Long
    ) {
        // Detaching before the callback means a later STATE_READY cannot trigger a second report.
        runCatching { playerListener?.let { player?.removeListener(it) } }
        player = null
        playerListener = null

        callback.onResult(
            PlayerMuteData(
                muteState = state,
                isFinished = true,
                creativeEndTime = creativeEndTime
            )
        )
    }

    override fun release() {
        clearState()
        runCatching { playerListener?.let { player?.removeListener(it) } }
        player = null
        playerListener = null
    }

    companion object
}
