/*
 * Handles "deeplink+://navigate" URIs by reading a required primaryUrl and an optional
 * fallbackUrl, each with its own tracking URLs. It opens the primary first and tries the fallback
 * only if that fails. Each attempt tries MarketUriHandler first and then UriLaunchHelper. Tracking
 * URLs fire only after a successful open, and only when the context is an Activity.
 */
package app.deeplink

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.core.net.toUri
import ads.vast.log.Logger2
import ads.vast.log.Logger2.LogTag
import app.tracking.ActivityUrlOpener
import java.io.IOException

object DeeplinkHandler {

    private data class DeeplinkPlusUrls(val url: String, val trackingUrls: List<String>)

    private data class DeeplinkPlusData(val primary: DeeplinkPlusUrls, val fallback: DeeplinkPlusUrls?)

    private fun Uri.isDeeplinkPlus(): Boolean =
        scheme.equals("deeplink+", ignoreCase = true) &&
                host.equals("navigate", ignoreCase = true)

    /**
     * Android's Uri query accessors throw UnsupportedOperationException on opaque URIs, so that
     * case is caught here and treated as "not handled".
     */
    private fun Uri.toDeeplinkData(): DeeplinkPlusData? {
        return try {
            val primaryUrl = getQueryParameter("primaryUrl")
            if (primaryUrl == null) {
                logInfo("Deeplink+ did not have 'primaryUrl' query param.")
                return null
            }
            // Repeated parameters yield several tracking URLs; an absent one yields an empty list.
            // Fallback tracking URLs are dropped when fallbackUrl is missing.
            val primaryTrackingUrls = getQueryParameters("primaryTrackingUrl")
            val fallbackUrl = getQueryParameter("fallbackUrl")
            val fallbackTrackingUrls = getQueryParameters("fallbackTrackingUrl")

            DeeplinkPlusData(
                primary = DeeplinkPlusUrls(primaryUrl, primaryTrackingUrls),
                fallback = fallbackUrl?.let { DeeplinkPlusUrls(it, fallbackTrackingUrls) }
            )
        } catch (e: UnsupportedOperationException) {
            logInfo("Deeplink+ URL was not a hierarchical URI.")
            null
        }
    }

    private fun logInfo(msg: String) {
        Logger2.info(LogTag.INTENT, "[DeepLinkUriHelper] $msg")
    }

    @Throws(IOException::class)
    fun handleDeeplink(context: Context, uri: Uri, useInlineInstall: Boolean): Boolean {
        if (!uri.isDeeplinkPlus()) {
            return false
        }

        val deeplinkData = uri.toDeeplinkData() ?: return false

        if (tryOpenUrls(deeplinkData.primary, context, useInlineInstall)) {
            return true
        }

        // The fallback's result is returned as is, so a failed fallback returns false without the
        // log below.
        deeplinkData.fallback?.let { fallback ->
            return tryOpenUrls(fallback, context, useInlineInstall)
        }

        logInfo("Unable to handle Deeplink+ URI: primary URL handling failed and no fallback URL provided.")
        return false
    }

    @Throws(IOException::class)
    private fun tryOpenUrls(
        urls: DeeplinkPlusUrls,
        context: Context,
        useInlineInstall: Boolean
    ): Boolean {
        val parsedUrl = urls.url.toUri()

        // A nested deeplink+ URL is not followed, so one URI can never chain into another
        // deeplink+ attempt.
        if (parsedUrl.isDeeplinkPlus()) {
            logInfo("Deeplink+ URL had another Deeplink+ URL as the 'fallbackUrl'.")
            return false
        }

        var success: Boolean

        // With inline install, the Play Store overlay link is tried before the generic market-URI
        // check.
        if (useInlineInstall) {
            success = MarketUriHandler.openGooglePlayDeeplink(
                parsedUrl,
                context
            ) || MarketUriHandler.tryOpenMarketUri(parsedUrl, context)
        } else {
            success = MarketUriHandler.tryOpenMarketUri(parsedUrl, context)
        }

        // Last resort for any URI, market or not, that neither store path opened.
        if (!success) {
            success = UriLaunchHelper.openUri(context, parsedUrl)
        }

        // Tracking needs an Activity for ActivityUrlOpener, so a non-Activity context opens the
        // URL but sends no tracking.
        if (success) {
            (context as? Activity)?.let { activity ->
                val urlOpener = ActivityUrlOpener(activity)
                urlOpener.openTrackingUrls(urls.trackingUrls)
            }
        }

        return success
    }

}
