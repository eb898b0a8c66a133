/*
 * Recognises app-store URIs and opens them. tryOpenMarketUri filters by host, scheme or string
 * prefix, then delegates to UriLaunchHelper.openUri and turns any exception into false.
 * openGooglePlayDeeplink instead rewrites a Google Play URI into a Play Store overlay link, and
 * launches it only if an activity resolves it.
 */
package app.deeplink

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri
import ads.vast.log.Logger2
import ads.vast.log.Logger2.LogTag
import app.store.StoreType

object MarketUriHandler {

    /**
     * The string-prefix checks catch scheme-less input such as
     * "play.google.com/store/apps/details?id=x", where the parsed host is null.
     */
    private fun isMarketUri(uri: Uri): Boolean {
        val scheme = uri.scheme
        val host = uri.host?.lowercase()
        val url = uri.toString().lowercase()
        return (host == "play.google.com" ||
                host == "market.android.com" ||
                scheme.equals("market", ignoreCase = true) ||
                url.startsWith("play.google.com/") ||
                url.startsWith("market.android.com/"))
    }

    private fun logDebug(msg: String) {
        Logger2.debug(LogTag.MRAID, "[MarketUriHelper] $msg")
    }

    private fun logError(msg: String, e: Throwable) {
        Logger2.warn(LogTag.MRAID, "[MarketUriHelper] $msg", e)
    }

    fun tryOpenMarketUri(uri: Uri, context: Context): Boolean {
        if (!isMarketUri(uri)) {
            return false
        }

        logDebug("URI identified as app market URI, trying to open with openUrlWithStoreFallback.")

        return try {
            val opened = UriLaunchHelper.openUri(context, uri)
            if (opened) logDebug("Action succeeded.")
            opened
        } catch (e: Exception) {
            logError("Failed to open URI as app market URI.", e)
            false
        }
    }

    /**
     * Opens a Google Play URI as "https://play.google.com/d?id=X" in the Play Store app,
     * with the "overlay" extra set, where X is the text after the last '=' of the URI.
     */
    fun openGooglePlayDeeplink(uri: Uri, context: Context): Boolean {
        if (StoreType.fromScheme(uri.scheme) != StoreType.GOOGLE_PLAY) {
            return false
        }

        // split always yields at least one element, so with no '=' the whole URI string is used.
        // Any later parameter wins: "...?id=a&hl=en" yields "en".
        val packageName = uri.toString().split("=").lastOrNull() ?: return false
        val deepLinkUrl = "https://play.google.com/d?id=$packageName"

        logDebug("launch deepLinkUrl=$deepLinkUrl")
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setPackage("com.android.vending")
        intent.data = deepLinkUrl.toUri()
        intent.putExtra("overlay", true)
        intent.putExtra("callerId", context.packageName)

        // The activity is started only when some activity resolves the intent; otherwise false
        // lets DeeplinkHandler try the market path.
        if (intent.resolveActivity(context.packageManager) != null) {
            // An Activity starts it for a result with request code 0, while any other context
            // needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (context is Activity) {
                context.startActivityForResult(intent, 0)
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            return true
        }

        return false
    }
}
