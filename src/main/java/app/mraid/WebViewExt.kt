package app.mraid

import android.webkit.WebView
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ads.vast.log.Logger2
import ads.vast.log.Logger2.LogTag

/**
 * Suspend extension on WebView that evaluates the script of [command] on the Main thread,
 * giving up after 5 seconds.
 *
 * @param command The command to be dispatched over the bridge
 * @param withDelay An optional delay preceding command execution
 */
suspend fun WebView.executeJavaScript(
    command: MraidCommand2,
    withDelay: Duration? = 100.milliseconds)
{
    // Delay if requested
    if (withDelay != null) withContext(Dispatchers.Default) {
        delay(withDelay)
    }

    // Logging integration
    Logger2.debug(LogTag.MRAID, "[MraidOutboundCommand] command=$command")

    // WebView execution on the Main thread with a 5-second timeout
    val executionResult = withTimeoutOrNull(5.seconds) {
        withContext(Dispatchers.Main) {
            runCatching {
                evaluateJavascript(command.script, null)
            }.onFailure { error ->
                Logger2.error(LogTag.MRAID,
                    "[MraidOutboundCommand] JS execution failed"
                    , error
                )
            }
        }
    }

    // A null result means the timeout elapsed
    if (executionResult == null) Logger2.warn(LogTag.MRAID,
        "[MraidOutboundCommand] JS execution timed out after 5s: $command"
    )
}
