/*
 * Picks a User-Agent string: the WebView default if every character is header-safe, else the
 * http.agent system property under the same test, else an empty string.
 */
package ads.vast.net

import android.content.Context
import android.webkit.WebSettings

object UserAgent {
    @JvmStatic
    @Suppress("LocalVariableName", "MemberVisibilityCanBePrivate")
    fun getUserAgent(context: Context): String {
        val webViewUserAgent = WebSettings
            .getDefaultUserAgent(context)
            .takeIf { it.orEmpty().isValidHeaderValue() }
        if (webViewUserAgent != null) {
            return webViewUserAgent
        }

        var systemUserAgent: String? = System.getProperty("http.agent")
        systemUserAgent = if (systemUserAgent?.isValidHeaderValue() == true) {
            systemUserAgent
        } else {
            null
        }

        return systemUserAgent ?: ""
    }

    /**
     * Allows tab and printable ASCII 32..126; an empty string passes, while a newline or a
     * non-ASCII letter fails.
     */
    private fun String.isValidHeaderValue(): Boolean {
        return all { char ->
            char == '\t' || char.code in 32..126
        }
    }
}
