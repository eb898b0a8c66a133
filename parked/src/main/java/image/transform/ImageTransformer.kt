package image.transform

import android.graphics.Bitmap

import image.Size

/**
 * Transforms an image.
 *
 * Extend this interface to apply image modifications such as coloring, filtering, or resizing.
 */
interface ImageTransformer {
    /**
     * Key that identifies this transformer's configuration.
     */
    fun cacheKey(): String

    /**
     * Transforms [input] for the given [size] and returns the resulting bitmap.
     */
    suspend fun transform(input: Bitmap, size: Size): Bitmap?
}
