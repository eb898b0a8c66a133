/*
 * Checks the mute state of a Unity VideoPlayerView shown in an activity and reports it together
 * with the video's duration, muting the player if it is audible. Volume tracking is set up during
 * construction.
 */
package p.haeg.ads

import android.app.Activity
import com.unity3d.services.ads.video.VideoPlayerView

internal class UnityVideoMuteReporter(playerParams: AdRequestData) : BasePlayerTracker(playerParams),
    MediaPlayerSetup {

    init {
        initVolumeTracking()
    }

    override fun reset() {
    }

    override fun reportMuteState(dialog: Any?, callback: PlayerMuteCallback) {
        // The callback is never invoked when the SDK is disabled, the Unity class is absent, the
        // dialog is not an Activity or no player view is found.
        if (SdkStatus.isEnabled() && ClassChecker.isClassPresent("com.unity3d.services.ads.video.VideoPlayerView")) {
            val activity = dialog as? Activity ?: return
            val videoPlayerFromActivity = ViewFinder.findViewByClassNames(
                activity, "com.unity3d.services.ads.video.VideoPlayerView"
            )
            val videoPlayer = videoPlayerFromActivity as? VideoPlayerView ?: return
            val state = muteVideo(videoPlayer)
            val duration = videoPlayer.duration.toLong()
            sendVolumeState(callback, state, duration)
        }
    }

    /**
     * The state reports the volume before the call: at 0.5 the volume is set to 0 and UnMuted is
     * reported, and a later call then reports Muted.
     */
    private fun muteVideo(player: VideoPlayerView): MuteState {
        val state: MuteState
        if (player.volume == 0F) {
            state = MuteState.Muted
        } else {
            player.volume = 0F
            state = MuteState.UnMuted
        }
        return state
    }

    private fun sendVolumeState(
        callback: PlayerMuteCallback,
        state: MuteState,
        duration: Long,
    ) {
        callback.onMuteState(
            PlayerMuteData(state, true, duration)
        )
    }

}
