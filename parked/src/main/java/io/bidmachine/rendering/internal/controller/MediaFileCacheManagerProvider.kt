/*
 * Supplies the cache manager by calling Rendering's configured provider on each invoke, and
 * returns null when no provider is set.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.Rendering
import io.bidmachine.util.cache.MediaFileCacheManager

object MediaFileCacheManagerProvider : () -> MediaFileCacheManager? {

    override fun invoke(): MediaFileCacheManager? {
        return Rendering.mediaFileCacheManagerProvider?.invoke()
    }

}
