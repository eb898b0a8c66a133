/*
 * Narrows TextureView.SurfaceTextureListener so implementers handle only surface availability and
 * destruction; size changes and frame updates default to doing nothing.
 */
package io.bidmachine.rendering.internal.adform.video.player

import android.graphics.SurfaceTexture
import android.view.TextureView

interface VideoSurfaceListener : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureSizeChanged(
        surfaceTexture: SurfaceTexture,
        width: Int,
        height: Int,
    ) = Unit

    override fun onSurfaceTextureUpdated(
        surfaceTexture: SurfaceTexture,
    ) = Unit
}
