/*
 * Maps URL strings through getValidUrl, keeps those that pass isHttpUrl, and returns null if none
 * remain. Otherwise it returns a stream source for the first m3u8 URL, or else one preload source
 * holding all kept URLs.
 */
package io.bidmachine.rendering.model

import android.webkit.MimeTypeMap
import io.bidmachine.util.Utils
import io.bidmachine.util.isHttpUrl

fun List<String>.urlsToMediaSource(): MediaSource? {
    val urls: List<String> = asSequence()
        .map { Utils.getValidUrl(it) }
        .filter { it.isHttpUrl() }
        .toList()

    if (urls.isEmpty()) {
        return null
    }

    val streamSource: MediaSource? = urls
        .asSequence()
        .filter {
            // An exception here only drops that URL as a stream candidate.
            try {
                MimeTypeMap.getFileExtensionFromUrl(it).equals("m3u8", true)
            } catch (ignore: Throwable) {
                false
            }
        }
        .firstOrNull()
        ?.run { UrlMediaSource(this, MediaSource.DeliveryType.STREAM) }

    return streamSource ?: UrlMediaSource(urls, MediaSource.DeliveryType.PRELOAD)
}
