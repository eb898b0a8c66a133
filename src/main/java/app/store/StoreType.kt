package app.store

import android.net.Uri

/**
 * App stores a click-through may point at: the scheme of their app links, the host of their web
 * pages, and the web page URL to format with the query ("id=<package>").
 */
enum class StoreType(val scheme: String, val host: String, val urlFormat: String) {
    GOOGLE_PLAY("market", "play.google.com", "https://play.google.com/store/apps/details?%s");

    companion object {
        fun fromScheme(scheme: String?): StoreType? = entries.firstOrNull { it.scheme.equals(scheme, ignoreCase = true) }

        fun fromUri(uri: Uri?): StoreType? = entries.firstOrNull { it.host.equals(uri?.host, ignoreCase = true) }
    }
}
