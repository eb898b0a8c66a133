/*
 * Lists the tracking event names an ad can report, each tied to its exact text form.
 */
package ads.vast2

enum class TrackingEvent(val eventName: String) {
    CREATIVE_VIEW("creativeView"), START("start"), FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"), THIRD_QUARTILE("thirdQuartile"), COMPLETE("complete"),
    SKIP("skip"), MUTE("mute"), UNMUTE("unmute"), PAUSE("pause"),
    RESUME("resume"), REWIND("rewind"), FULLSCREEN("fullscreen"),
    EXPAND("expand"), COLLAPSE("collapse"), CLOSE("close"), ACCEPT_INVITATION("acceptInvitation");

    companion object {
        /**
         * The match is exact and case-sensitive: "midpoint" gives MIDPOINT, while "Midpoint" gives
         * null.
         */
        fun findByValue(value: String): TrackingEvent? =
            entries.firstOrNull { value == it.eventName }
    }
}
