/*
 * Checks how MoshiHolder.converter reads RTB bid responses and the DspCreative types carried in a
 * bid's adm. The kind of creative follows which keys its JSON has. A creative with no matching
 * kind, a JSON null or an unreadable field is read as null rather than an error.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import json.adapters.MoshiHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RtbResponseBodyTest {

    /**
     * The !! makes the test fail with an NPE if the body parses to null.
     */
    private fun parse(json: String) = MoshiHolder.converter.fromJson(RtbResponseBody::class.java, json)!!

    @Test
    fun readsTheWinningBidAndItsCreative() {
        val adm = """{"gridButton":{"url":"https://cdn.test/button.png"},"mraid":{"html":"<div>ad</div>"}}"""
        // The adm quotes are escaped so the creative travels as a string field inside the bid.
        val body = parse(
            """
            {"id":"auction-1","bidid":"placement-7","cur":"USD",
             "seatbid":[{"seat":"dsp","bid":[{
               "id":"bid-1","impid":"imp-1","price":1.25,"adm":"${adm.replace("\"", "\\\"")}",
               "adomain":["advertiser.test"],"crid":"cr-9","cid":"c-3","w":320,"h":480,"exp":300,
               "ext":{"origbidcpm":1.25,"origbidcur":"USD","prebid":{"type":"banner",
                 "targeting":{"hb_bidder":"dsp","hb_pb":"1.20"},"meta":{"adaptercode":"dsp"},
                 "cache":{"key":"k1","bids":{"cacheId":"c1"}}}}}]}],
             "ext":{"responsetimemillis":{"dsp":42},"tmaxrequest":1000}}
            """
        )

        val bid = body.seatBid.first().bid.first()
        assertEquals(1.25, bid.price, 0.0)
        assertEquals("imp-1", bid.impId)
        assertEquals(adm, bid.adm)
        // The JSON field "exp" is read into expDuration.
        assertEquals(300, bid.expDuration)
        val prebid = bid.ext!!.prebid!!
        // The prebid type written as "banner" must be read as BidType.MRAID.
        assertEquals(BidType.MRAID, prebid.type)
        assertEquals("dsp", prebid.targeting!!["hb_bidder"])

        // The adm string is parsed a second time, now as a creative. Its gridButton and mraid keys
        // give ManualNews, and the mraid html lands in creative.
        val creative = MoshiHolder.converter.fromJson(DspCreative::class.java, bid.adm!!)
        assertTrue(creative is DspCreative.ManualNews)
        assertEquals("<div>ad</div>", (creative as DspCreative.ManualNews).mraid!!.creative)
    }

    @Test
    fun theCreativeKindFollowsItsKeys() {
        val bubble = MoshiHolder.converter.fromJson(DspCreative::class.java, """{"vast":{"video":"<VAST/>"},"options":{"width":300}}""")
        // vast together with options gives DreamBubble, and its vast reuses the ManualNews.Vast
        // type.
        assertEquals(DspCreative.DreamBubble(vast = DspCreative.ManualNews.Vast("<VAST/>"), options = DspCreative.DreamBubble.Options(width = 300)), bubble)
        // A lone html key matches no creative kind and yields null.
        assertNull(MoshiHolder.converter.fromJson(DspCreative::class.java, """{"html":"<div/>"}"""))
    }

    @Test
    fun aNullOrUnreadableCreativeIsNoCreativeAndIsReadPast() {
        assertNull(MoshiHolder.converter.fromJson(DspCreative::class.java, "null"))
        // A number where an object is expected makes the whole creative null instead of throwing.
        assertNull(MoshiHolder.converter.fromJson(DspCreative::class.java, """{"gridButton":{"url":"u"},"mraid":7}"""))
    }

    @Test
    fun anEmptySeatBidCarriesNoBid() {
        // An empty seatbid list parses, and it has no first element.
        assertNull(parse("""{"id":"auction-2","cur":"USD","seatbid":[]}""").seatBid.firstOrNull())
        // A body with no cur still parses, and its single seat holds an empty bid list.
        assertTrue(parse("""{"id":"auction-3","seatbid":[{"seat":"dsp","bid":[]}]}""").seatBid.single().bid.isEmpty())
    }
}
