/*
 * Builds cache keys from a Uri, appending the current configuration key for android.resource Uris,
 * since those can resolve to different resources under different device configurations.
 */
package cachekey

import android.content.ContentResolver
import android.net.Uri
import app.viewrequest.FailureCause
import util.configurationKey

internal class UriKeyGenerator : KeyGenerator<Uri> {
    override fun getKey(data: Uri, options: FailureCause): String {
        return if (data.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
            "${data}-${options.context.resources.configuration.configurationKey}"
        } else {
            data.toString()
        }
    }
}
