/*
 * Finds a MediaViewVideoRenderer inside a given renderer object and forces its volume to zero. It
 * then reports to the callback whether the renderer was already muted, along with its duration.
 */
package p.haeg.ads

import com.facebook.ads.MediaViewVideoRenderer

class FacebookVideoPlayer(playerParams: AdRequestData) : BasePlayer(playerParams), PlayerMuter {

    init {
        initPlayer()
    }

    override fun requestRenderer(renderer: Any?, callback: PlayerMuteCallback) {
        val nonNullRenderer = renderer ?: return
        // Checking for the class first means the Facebook SDK type is only touched when it is
        // present.
        if (!ClassChecker.isClassAvailable("com.facebook.ads.MediaViewVideoRenderer")) return
        findInstanceOf(
            MediaViewVideoRenderer::class.java,
            nonNullRenderer,
        ) {
            // When no renderer is found, the callback is never invoked.
            if (it != null) {
                bindRenderer(it, callback)
            }
        }
    }

    private fun bindRenderer(renderer: MediaViewVideoRenderer, cb: PlayerMuteCallback) {
        val initialState = resolveMuteState(renderer)
        val duration = renderer.duration
        sendVolumeState(cb, initialState, duration)
    }

    private fun resolveMuteState(player: MediaViewVideoRenderer): MuteState {
        // The reported state is the one before muting, so UnMuted means the renderer was audible
        // and has just been silenced. The comparison uses exact equality with 0.0f.
        return if (player.volume == 0.0f) {
            MuteState.Muted
        } else {
            player.volume = 0.0f
            MuteState.UnMuted
        }
    }

    private fun sendVolumeState(cb: PlayerMuteCallback, state: MuteState, duration: Long) {
        cb.onMuteStateResolved(PlayerMuteData(state, true, duration))
    }

    override fun release() {
        releasePlayer()
    }
}
