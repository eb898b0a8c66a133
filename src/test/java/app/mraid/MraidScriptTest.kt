/*
 * Evaluates the app's mraid.js asset in a Rhino context, with a RecordingMraidInterface exposed as
 * the global AndroidMraidInterface. Scripts are then run in the same page scope. Every command the
 * script hands to the bridge is kept as a string and checked through MraidCommand.parse. Scripts
 * built by MraidCommand2 run the same way as the page's own calls.
 */
package app.mraid

import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The bridge a creative's page sees: it keeps the commands the page sends. */
class RecordingMraidInterface {
    val commands = mutableListOf<String>()
    fun inboundCommand(jsCommand: String) { commands += jsCommand }
}

/** The app's mraid.js (the asset a creative's page loads) run in a JavaScript engine with a recording bridge. */
@RunWith(RobolectricTestRunner::class)
class MraidScriptTest {
    private val bridge = RecordingMraidInterface()
    private val js = Context.enter().apply { setInterpretedMode(true) }
    private val page = js.initStandardObjects().also {
        // javaToJS wraps the bridge, so the script's inboundCommand calls land in commands.
        ScriptableObject.putProperty(it, "AndroidMraidInterface", Context.javaToJS(bridge, it))
        val script = RuntimeEnvironment.getApplication().assets.open("mraid.js").reader().readText()
        js.evaluateString(it, script, "mraid.js", 1, null)
    }

    @After
    fun exit() = Context.exit()

    /**
     * Every call evaluates in the same page scope, so globals such as heard survive between calls;
     * the value of the last expression is returned.
     */
    private fun run(script: String): Any? = js.evaluateString(page, script, "page", 1, null)

    @Test
    fun aCreativesOpenReachesTheSdkAsTheOpenCommandWithItsUrl() {
        val landing = "https://advertiser.example/landing?a=1&b=2"
        run("mraid.open('$landing');")
        // single() also checks that exactly one command was sent.
        val command = MraidCommand.parse(bridge.commands.single())
        assertEquals(Uri.parse(landing), (command as MraidCommand.Open).url)
    }

    @Test
    fun anOpenCommandWhoseUrlDecodesToAQuoteHandsTheWholeUrlToTheCreative() {
        // %27 decodes to a quote; the parsed URL must still end in "it's", so the whole URL got
        // through the script.
        run(MraidCommand2.OpenCommand("https://advertiser.example/landing?q=it%27s").script)
        val command = MraidCommand.parse(bridge.commands.single())
        assertEquals(Uri.parse("https://advertiser.example/landing?q=it's"), (command as MraidCommand.Open).url)
    }

    @Test
    fun theSdksReadyEventReachesTheCreativesListener() {
        run("var heard = []; mraid.addEventListener('ready', function () { heard.push(mraid.getState()); });")
        // The state change goes first, so getState already returns "default" when the ready
        // listener runs.
        run(MraidCommand2.StateChangeEventCommand("default").script)
        run(MraidCommand2.SetReadyEventCommand.script)
        assertEquals("default", run("heard.join()"))
    }
}
