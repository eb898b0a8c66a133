/*
 * Checks MraidCommand.parse on strings of the form name?params. Open's url is Uri-decoded, and
 * expand's shouldUseCustomClose becomes a boolean. Names match case-sensitively, so "Close" parses
 * as Unknown.
 */
package app.mraid

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MraidCommandTest {

    @Test
    fun pageCommandsParseByNameWithTheirParameters() {
        // Uri.encode escapes the URL's own ?, = and / so they don't split the outer query.
        val open = MraidCommand.parse("open?url=" + Uri.encode("https://advertiser.example/a?b=c")) as MraidCommand.Open
        assertEquals(Uri.parse("https://advertiser.example/a?b=c"), open.url)

        val expand = MraidCommand.parse("expand?shouldUseCustomClose=true") as MraidCommand.Expand
        assertTrue(expand.useCustomClose)

        assertTrue(MraidCommand.parse("close") is MraidCommand.Close)
        assertTrue(MraidCommand.parse("Close") is MraidCommand.Unknown)
    }
}
