/*
 * Launches a URI as an Android intent, then tries a derived app-store URL, then a browser fallback
 * URL embedded in intent: URIs. openUri relies on tryOpenAsIntent's three states: true or false is
 * final, while null means nothing started and triggers one retry with the extracted fallback.
 */
package app.deeplink

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri
import ads.vast.log.Logger2
import ads.vast.log.Logger2.LogTag
import java.net.URLDecoder
import app.store.StoreType

object UriLaunchHelper {

    private fun logDebug(msg: String) {
        Logger2.debug(LogTag.LINKS, "[UriLaunchHelper] $msg")
    }

    /**
     * Reads S.browser_fallback_url from the parsed intent's extras or, failing that, from the
     * ';'-separated data string, URL-decoded. For example, "S.browser_fallback_url=a%20b" gives "a
     * b".
     */
    private fun Uri.extractBrowserFallbackUrl(): Uri? {
        if (scheme.equals("intent", ignoreCase = true)) {
            val intentUri = runCatching {
                val uriString = toString()
                Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME)
            }.getOrNull()

            intentUri?.getStringExtra("S.browser_fallback_url")?.takeIf { it.isNotEmpty() }?.let {
                return it.toUri()
            }
            intentUri?.dataString?.takeIf { it.contains("S.browser_fallback_url") }?.let {
                val paramPrefix = "S.browser_fallback_url"
                var addedParam = it.split(";").firstOrNull { param -> param.startsWith(paramPrefix) }
                if (addedParam != null) {
                    // A missing '=' gives an empty value and so null; a decoding failure also
                    // yields null.
                    val rawParam = addedParam.substringAfter('=', "")
                    addedParam = if (rawParam.isNotEmpty()) {
                        runCatching { URLDecoder.decode(rawParam, "UTF-8") }.getOrNull()
                    } else null
                }

                return addedParam?.toUri()
            }
        }
        return null
    }

    // Returns null when neither the intent nor its store URL could be started,
    // so that the caller may retry with a fallback URI.
    private fun Context.tryOpenAsIntent(uri: Uri): Boolean? {
        val intentToLaunch = if (uri.scheme.equals("intent", ignoreCase = true)) {
            // An intent: URI that cannot be parsed returns false, which is final, so openUri makes
            // no fallback retry.
            runCatching {
                val uri = uri.toString()
                // An ad's intent link opens as a browser would open it: only browsable activities,
                // with no explicit component or selector.
                Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            }.getOrElse { return false }
        } else {
            Intent(Intent.ACTION_VIEW, uri)
        }

        if (startIntentActivity(intentToLaunch)) {
            return true
        }

        // An empty package name counts as none.
        val packageName = intentToLaunch.`package`?.takeIf { it.isNotEmpty() }

        // A known package always maps to Google Play with "id=<package>". Otherwise the store
        // comes from the intent's scheme or data, and no match ends with false.
        val storeType = if (packageName != null) {
            StoreType.GOOGLE_PLAY
        } else {
            StoreType.fromScheme(intentToLaunch.scheme) ?: StoreType.fromUri(intentToLaunch.data)
        } ?: return false

        // Query source order: the package id, then the intent data's query, then the original
        // URI's query.
        val queryOrData = packageName?.let { "id=$it" }
            ?: intentToLaunch.data?.query ?: uri.query

        if (queryOrData == null) {
            return false
        }

        // The query text is formatted into the store type's urlFormat and launched as a plain VIEW
        // intent.
        val uriToOpen = String.format(storeType.urlFormat, queryOrData).toUri()

        if (startIntentActivity(Intent(Intent.ACTION_VIEW, uriToOpen))) {
            return true
        }

        // Both launches failed, so null tells openUri to try the browser fallback.
        return null
    }

    /**
     * Mutates the given intent by adding FLAG_ACTIVITY_NEW_TASK for non-Activity contexts. Every
     * exception from startActivity is caught and reported as false.
     */
    private fun Context.startIntentActivity(intentToLaunch: Intent): Boolean {
        if (this !is Activity) {
            intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val launchSucceeded = runCatching {
            val uriString = intentToLaunch.toUri(0)
            val action = intentToLaunch.action
            logDebug("Opening intent $intentToLaunch with url $uriString, action: $action")
            startActivity(intentToLaunch)
        }

        if (launchSucceeded.isSuccess) {
            return true
        } else {
            logDebug("startActivity failed for $intentToLaunch: ${launchSucceeded.exceptionOrNull()}")
            return false
        }
    }

    fun openUri(context: Context, uri: Uri): Boolean {
        context.tryOpenAsIntent(uri)?.let {
            return it
        }

        // Only one retry is made. A fallback attempt that returns null, or a missing fallback URI,
        // becomes false.
        return uri.extractBrowserFallbackUrl()?.let {
            logDebug("Retrying with fallback URI: $it")
            context.tryOpenAsIntent(it)
        } ?: false
    }

}
