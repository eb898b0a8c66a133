/*
 * Picks the video player implementation from a type string. Only the exact value "exo" gives the
 * ExoPlayer-backed player; anything else, null included, gives the MediaPlayer-backed one.
 */
package io.bidmachine.rendering.internal.adform.video.player

import android.content.Context
import io.bidmachine.rendering.internal.Logger2
import io.bidmachine.rendering.internal.adform.video.player.exo.ExoVideoPlayer
import io.bidmachine.rendering.internal.adform.video.player.media.MediaVideoPlayer

internal object PlayerFactory {

    /**
     * JvmStatic lets Java callers invoke create as a static method on PlayerFactory.
     */
    @JvmStatic
    fun create(context: Context, type: String?): VideoPlayer {
        return if (type == "exo") {
            Logger2.debug("PlayerFactory", "Create player (ExoPlayerImpl)")
            ExoVideoPlayer(context)
        } else {
            Logger2.debug("PlayerFactory", "Create player (MediaPlayerImpl)")
            MediaVideoPlayer(context)
        }
    }
}
