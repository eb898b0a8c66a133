/*
 * Turns a command string sent from ad web content into a typed command. The text before the first
 * "?" picks the command type. Each data class then fills its fields from the full string through
 * default constructor values, mostly by splitting the part after "?" into key-value pairs. Strings
 * with an unrecognised name become Unknown.
 */
package app.mraid

import ads.vast.log.Logger2
import ads.vast.log.Logger2.LogTag.MRAID
import android.net.Uri
import androidx.core.net.toUri

sealed interface MraidCommand {
    /**
     * Takes everything after the first "url=" rather than looking up a query key, so a URL
     * containing "&" stays whole; for "open?url=a%3Db" the url is a=b.
     */
    data class Open(val jsCommand: String, val url: Uri = Uri.decode(jsCommand.substringAfter("url=")).toUri()) : MraidCommand
    /**
     * A missing shouldUseCustomClose key reads as false, and a missing url key leaves url null.
     */
    data class Expand(
        val jsCommand: String,
        val useCustomClose: Boolean = parseParams(jsCommand)["shouldUseCustomClose"].toBoolean(),
        val url: Uri? = Uri.decode(parseParams(jsCommand)["url"])?.toUri(),
    ) : MraidCommand

    data class CustomClose(
        val jsCommand: String,
        val useCustomClose: Boolean = jsCommand.substringAfter("shouldUseCustomClose=").toBoolean(),
    ) : MraidCommand

    data class Close(val jsCommand: String) : MraidCommand
    data class CreateCalendarEvent(val jsCommand: String, val eventJson: String? = parseParams(jsCommand)["eventJSON"]) : MraidCommand
    data class PlayVideo(val jsCommand: String, val url: Uri? = Uri.decode(parseParams(jsCommand)["uri"])?.toUri()) : MraidCommand

    /**
     * Each field parses the string again; missing keys leave the size, offset and close-position
     * fields null and allowOffscreen false.
     */
    data class Resize(
        val jsCommand: String,
        val width: String? = parseParams(jsCommand)["width"],
        val height: String? = parseParams(jsCommand)["height"],
        val offsetX: String? = parseParams(jsCommand)["offsetX"],
        val offsetY: String? = parseParams(jsCommand)["offsetY"],
        val customClosePosition: String? = parseParams(jsCommand)["customClosePosition"],
        val allowOffscreen: Boolean =
            parseParams(jsCommand)["allowOffscreen"].toBoolean(),
    ) : MraidCommand

    data class StorePicture(val jsCommand: String, val url: Uri? = Uri.decode(parseParams(jsCommand)["uri"])?.toUri()) : MraidCommand
    data class Unload(val jsCommand: String) : MraidCommand
    data class RewardGranted(val jsCommand: String) : MraidCommand
    /**
     * A missing forceOrientation key becomes the text "null", and a missing allowOrientationChange
     * key reads as false.
     */
    data class OrientationProperties(
        val jsCommand: String,
        val allowOrientationChange: Boolean =
            parseParams(jsCommand)["allowOrientationChange"].toBoolean(),
        val forceOrientation: String = parseParams(jsCommand)["forceOrientation"].toString(),
    ) : MraidCommand

    data class Unknown(val jsCommand: String) : MraidCommand

    companion object Factory {
        private fun parseParams(jsCommand: String): Map<String, String> {
            // If there is no "?", the whole string is parsed as the query.
            val urlCommand = jsCommand.substringAfter("?")
            return parseQuery(urlCommand)
        }

        /**
         * Splits on "&" and then on "=", keeping the first and last pieces; "a=b=c" maps a to c, a
         * bare "flag" maps flag to flag, and a repeated key keeps its last value.
         */
        private fun parseQuery(query: String): Map<String, String> {
            return query.split("&")
                .map { it.split("=") }
                .associate { it.first() to it.last() }
        }

        fun parse(jsCommand: String): MraidCommand {
            Logger2.debug(MRAID, "[MraidInboundCommand] jsCommand=$jsCommand")

            // The match is exact and case-sensitive, so "Close" or "close " falls through to
            // Unknown.
            return when (jsCommand.substringBefore("?")) {
                "open" -> Open(jsCommand)
                "expand" -> Expand(jsCommand)
                "setOrientationProperties" -> OrientationProperties(jsCommand)
                "usecustomclose" -> CustomClose(jsCommand)
                "close" -> Close(jsCommand)
                "createCalendarEvent" -> CreateCalendarEvent(jsCommand)
                "playVideo" -> PlayVideo(jsCommand)
                "resize" -> Resize(jsCommand)
                "storePicture" -> StorePicture(jsCommand)
                "unload" -> Unload(jsCommand)
                "rewardGranted" -> RewardGranted(jsCommand)
                else -> Unknown(jsCommand)
            }
        }
    }
}
