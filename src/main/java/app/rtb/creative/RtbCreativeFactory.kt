package app.rtb.creative

/** The creative size a banner bids with when no view size is given. */
object RtbCreativeFactory {
    /** The standard banner, 320x50 as ads.mediation.AdSize.NORMAL. */
    fun createDefault(): CreativeSize = CreativeSize(320, 50)
}
