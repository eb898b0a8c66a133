/*
 * Turns remote debugging of web contents on or off for every WebView in the app process, following
 * the stored flag.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.webkit.WebView

internal class WebContentsDebuggingAction(val enabled: Boolean) : () -> Unit {
    override fun invoke() {
        WebView.setWebContentsDebuggingEnabled(enabled)
    }
}
