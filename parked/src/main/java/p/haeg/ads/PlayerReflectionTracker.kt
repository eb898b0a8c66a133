/*
 * Chooses a playback tracker on each play call and sets it as the delegate. A MediaPlayerTracker
 * is used when the MediaPlayer class exists and the player is a MediaPlayer. Otherwise an
 * AudioTrackTracker is used. Each tracker is built from a copy of basePlayerData with the matching
 * reflection id and name, and is released through release.
 */
package p.haeg.ads

import android.media.MediaPlayer

class PlayerReflectionTracker(
    playerParams: AdRequestData,
    val refIds: PlayerReflectionIds
) : BasePlayer(playerParams), MediaPlayerSetup {

    var delegate: MediaPlayerSetup? = null

    init {
        initDelegate()
    }

    override fun play(
        player: Any?,
        callback: PlayerMuteCallback,
    ) {
        // Any other player, including null, takes the AudioTrack branch.
        delegate = if (ClassUtils.exists("android.media.MediaPlayer") && player is MediaPlayer) {
            MediaPlayerTracker(
                basePlayerData.copy(
                    reflectionId = refIds.mediaPlayer,
                    name = refIds.mediaPlayer.toString(),
                )
            ).also { it.play(player, callback) }
        } else {
            AudioTrackTracker(
                basePlayerData.copy(
                    reflectionId = refIds.audioTrack,
                    name = refIds.audioTrack.toString(),
                )
            ).also { it.play(player, callback) }
        }
    }

    override fun release() {
        delegate?.release()
        // Clearing delegate makes a second release a no-op until the next play.
        delegate = null
    }

    companion object {
        data class PlayerReflectionIds(val mediaPlayer: AdObjectType, val audioTrack: AdObjectType)
    }
}
