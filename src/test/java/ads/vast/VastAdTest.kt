/*
 * Checks VAST handling end to end: fetching a document from a test server, parsing it with
 * VastXmlContentParser, picking a creative with VastCreativePicker, then firing trackers with
 * VastEventTracker or building an end card with EndCardBuilder. Most tests fetch the wrapper
 * document over HTTPS and pick for a 1080x1920 portrait screen, while the edge cases parse XML
 * strings written inline. One server serves the whole class, and its certificate must be trusted
 * before the first request, so the class setup and teardown bracket every test.
 */
package ads.vast

import ads.vast.VastXmlContentParser.VastParseResult
import ads.vast.config.VastCreativePicker
import ads.vast.config.VastMediaConfig
import ads.vast.net.Http
import ads.vast2.Orientation
import ads.vast2.VastCompanion
import ads.vast3.VastEventTracker
import app.endcard.EndCardBuilder
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import stubs.StandInServer
import testing.StandInTrust

class VastAdTest {

    /**
     * Runs the fetch and the parse inside runBlocking so the test thread waits for both; the !!
     * fails the test at once if the response carries no body.
     */
    private fun resolve(url: String): VastParseResult = runBlocking {
        VastXmlContentParser.parse(Http.makeGetRequest(url, null).body!!)
    }

    /**
     * The cast to Success throws on a Failure result, so a parse error shows up here rather than
     * as a null config.
     */
    private fun pick(result: VastParseResult): VastMediaConfig? =
        VastCreativePicker(Orientation.PORTRAIT, 1080, 1920)
            .pickVastMediaConfig((result as VastParseResult.Success).vastResponse)

    @Test
    fun wrapperResolvesToTheInlineAdAndItsPortraitMediaFile() {
        val result = resolve(server.url("/vast/wrapper.xml"))

        // single() requires the wrapper chain to end in exactly one ad, and a non-null inline part
        // shows the wrapper was followed to the inline document.
        val ad = (result as VastParseResult.Success).vastResponse.ads.single()
        assertNotNull(ad.getInLine())
        val config = pick(result)!!
        assertEquals(server.url("/vast/video.mp4"), config.mediaFile?.url)
        // Comparing lists also checks order: the inline ad's impression URL must come before the
        // wrapper's.
        assertEquals(listOf(server.url("/track/impression"), server.url("/track/wrapper-impression")), config.impressionUrls)
        assertEquals(server.url("/vast/end-card.png"), config.companion?.getStaticResource())
    }

    @Test
    fun impressionAndQuartileTrackersReachTheServer() {
        val tracker = VastEventTracker(pick(resolve(server.url("/vast/wrapper.xml")))!!)

        tracker.onVideoShown()
        tracker.onVideoFirstQuartile()
        tracker.onVideoMidpoint()

        val expected = setOf("/track/impression", "/track/wrapper-impression", "/track/firstQuartile",
            "/track/wrapper-firstQuartile", "/track/midpoint")
        // Trackers reach the server asynchronously, so this polls for up to ten seconds. The set
        // comparison after it also fails if any path outside the expected five was hit, such as a
        // third quartile.
        val deadline = System.currentTimeMillis() + 10_000
        while (!server.trackerHits().containsAll(expected) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(expected, server.trackerHits().toSet())
    }

    @Test
    fun aLandscapeScreenGetsTheLandscapeFileAndUnplayableFilesAreSkipped() {
        // Builds three MediaFile elements: a javascript file sized exactly to the landscape
        // screen, an mp4 with zero height, and a 1280x720 mp4. Each URL embeds its type and size,
        // so the assertion shows which one was picked.
        val files = listOf("application/javascript" to "1920x1080", "video/mp4" to "1920x0", "video/mp4" to "1280x720")
            .joinToString("") { (type, size) ->
                val (w, h) = size.split("x")
                "<MediaFile type=\"$type\" width=\"$w\" height=\"$h\">https://cdn.test/$type/$size</MediaFile>"
            }
        val vast = "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear><VideoClicks><ClickThrough>https://c.test</ClickThrough>" +
            "</VideoClicks><MediaFiles>$files</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"

        val config = VastCreativePicker(Orientation.LANDSCAPE, 1920, 1080)
            .pickVastMediaConfig((runBlocking { VastXmlContentParser.parse(vast) } as VastParseResult.Success).vastResponse)

        // Only the 1280x720 mp4 can be picked, so neither a non-video type nor a zero dimension is
        // accepted, even when the other file matches the screen size exactly.
        assertEquals("https://cdn.test/video/mp4/1280x720", config?.mediaFile?.url)
    }

    @Test
    fun anAdWithoutAnInlineNextToAnInlineAdStillGivesTheMediaFile() {
        val vast = "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear><VideoClicks><ClickThrough>https://c.test</ClickThrough>" +
            "</VideoClicks><MediaFiles><MediaFile type=\"video/mp4\" width=\"720\" height=\"1280\">https://cdn.test/video.mp4</MediaFile>" +
            "</MediaFiles></Linear></Creative></Creatives></InLine></Ad><Ad><Wrapper><VASTAdTagURI>https://ads.test/vast.xml</VASTAdTagURI></Wrapper></Ad></VAST>"

        // The inline ad comes first and a wrapper ad follows it; the media file must still come
        // from the inline ad.
        val config = pick(runBlocking { VastXmlContentParser.parse(vast) })

        assertEquals("https://cdn.test/video.mp4", config?.mediaFile?.url)
    }

    @Test
    fun pickedCompanionBecomesAClickableImageEndCard() {
        val builder = EndCardBuilder()

        builder.loadCompanion(pick(resolve(server.url("/vast/wrapper.xml")))!!.companion!!)

        val html = builder.endCardHtml!!
        // The end card shows the companion's static image as an img tag and opens its click URL in
        // a new window.
        assertTrue(html.contains("<img src=\"${server.url("/vast/end-card.png")}\"/>"))
        assertTrue(html.contains("window.open('${server.url("/click")}', '_blank');"))
    }

    @Test
    fun anHtmlCompanionWithItsOwnLinkIsKeptAsItIs() {
        val html = "<a href=\"https://example.test\">go</a>"
        // Builds a Companion element directly, without the VAST parser. It holds an HTML resource
        // next to a static image and a click-through, and the HTML must come back unchanged, with
        // no image or click handler added.
        val node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
            "<Companion><HTMLResource><![CDATA[$html]]></HTMLResource><StaticResource>x.png</StaticResource><CompanionClickThrough>https://c.test</CompanionClickThrough></Companion>".byteInputStream()
        ).documentElement
        val builder = EndCardBuilder()

        builder.loadCompanion(VastCompanion(node))

        assertEquals(html, builder.endCardHtml)
    }

    @Test
    fun anEmptyAdBeforeAWrapperDoesNotStopTheWrapperBeingFollowed() {
        val result = runBlocking {
            // The first Ad is an empty element; parsing must skip it and still follow the wrapper
            // in the second Ad to the inline document.
            VastXmlContentParser.parse("<VAST><Ad id=\"empty\"/><Ad><Wrapper><VASTAdTagURI>${server.url("/vast/inline.xml")}</VASTAdTagURI></Wrapper></Ad></VAST>")
        }

        assertNotNull((result as VastParseResult.Success).vastResponse.ads.single().getInLine())
    }

    @Test
    fun contentWithoutAnAdOrVastTagFails() {
        val noVast = runBlocking { VastXmlContentParser.parse("<html/>") }
        val deadWrapper = runBlocking {
            VastXmlContentParser.parse("<VAST><Ad><Wrapper><VASTAdTagURI>${server.url("/vast/missing.xml")}</VASTAdTagURI></Wrapper></Ad></VAST>")
        }

        // The messages are compared exactly, so changing either failure string in the parser
        // breaks this test.
        assertEquals(VastParseResult.Failure("Vast content missing VAST tag"), noVast)
        assertEquals(VastParseResult.Failure("No ad present"), deadWrapper)
        assertTrue(server.trackerHits().isEmpty())
    }

    companion object {
        lateinit var server: StandInServer

        /** Http builds its own client, so the stand-in's certificate is made the default trust for this class. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Trust goes in before the server starts, because Http builds its client on the
            // default trust.
            StandInTrust.trust()
            server = StandInServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            // Teardown runs in the reverse order: the server closes first, then the previous trust
            // comes back.
            server.close()
            StandInTrust.restore()
        }
    }
}
