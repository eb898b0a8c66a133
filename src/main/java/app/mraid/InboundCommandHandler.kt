/*
 * Lets web JavaScript send command strings, each parsed into an MraidCommand and handed to the
 * callback.
 */
package app.mraid

import android.webkit.JavascriptInterface

class InboundCommandHandler(private val incomingCall: (MraidCommand) -> Unit) {
    @Suppress("unused")
    @JavascriptInterface
    fun inboundCommand(jsCommand: String) {
        incomingCall.invoke(
            MraidCommand.parse(jsCommand)
        )
    }
}
