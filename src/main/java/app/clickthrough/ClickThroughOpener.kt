package app.clickthrough

import android.app.Activity
import android.net.Uri
import app.deeplink.DeeplinkHandler
import app.deeplink.MarketUriHandler
import app.deeplink.UriLaunchHelper

/**
 * Opens an ad's click-through: a deeplink+ URL through [DeeplinkHandler], a store link through
 * [MarketUriHandler] (in the store's install overlay when [useInlineInstall] says so), any other
 * URL through [UriLaunchHelper]. Returns whether something was opened.
 */
object ClickThroughOpener {

    fun open(activity: Activity, uri: Uri, useInlineInstall: Boolean): Boolean {
        if (uri.scheme.equals("deeplink+", ignoreCase = true)) {
            return DeeplinkHandler.handleDeeplink(activity, uri, useInlineInstall)
        }
        return (useInlineInstall && MarketUriHandler.openGooglePlayDeeplink(uri, activity)) ||
                MarketUriHandler.tryOpenMarketUri(uri, activity) ||
                UriLaunchHelper.openUri(activity, uri)
    }
}
