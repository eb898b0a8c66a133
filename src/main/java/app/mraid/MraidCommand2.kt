/*
 * Builds the JavaScript snippets sent to an ad's MRAID bridge. Each implementation of the sealed
 * interface computes its script once, from its constructor arguments, by placing those values into
 * calls on the page's mraid object. Callers only read script. Most commands are classes created
 * per value. The ready event is a single object with a fixed script and a short toString for
 * logging.
 */
package app.mraid

import ads.format.AdFormat2
import java.net.URLDecoder
import org.json.JSONObject

sealed interface MraidCommand2 { val script: String

    class SupportsCommand(sms: Boolean = false, telephone: Boolean = false,
        calendar: Boolean = false, storePicture: Boolean = false,
        inlineVideo: Boolean = false)
        : MraidCommand2 {

        /**
         * Booleans interpolate as true or false, so the defaults give
         * mraid.setSupports(false,false,false,false,false);.
         */
        override val script: String = "mraid.setSupports($sms,$telephone,$calendar,$storePicture,$inlineVideo);"
    }

    class PlacementTypeCommand(placement: AdFormat2)
        : MraidCommand2 {

        /**
         * The enum constant's name goes between single quotes, so the page receives it as a
         * string.
         */
        override val script: String = "mraid.setPlacementType('${placement.name}');"
    }

    data object SetReadyEventCommand : MraidCommand2 {
        private const val SCRIPT = "mraid.fireReadyEvent();"
        override val script = SCRIPT
        override fun toString() = "SetReadyEvent"
    }

    class ScreenSizeCommand(screenMetrics: AdSize)
        : MraidCommand2 {

        /**
         * Screen size and max size get the same values. A 320x480 size yields
         * mraid.setScreenSize(320,480); followed by mraid.setMaxSize(320,480);.
         */
        override val script = """
                mraid.setScreenSize(${screenMetrics.width},${screenMetrics.height});
                mraid.setMaxSize(${screenMetrics.width},${screenMetrics.height});
            """.trimIndent()
    }

    class SizeChangeEventCommand(screenMetrics: AdSize)
        : MraidCommand2 {

        override val script = """
                mraid.fireSizeChangeEvent(${screenMetrics.width},${screenMetrics.height});
            """.trimIndent()
    }

    class StateChangeEventCommand(state: String) : MraidCommand2 { override val script = "mraid.fireStateChangeEvent('$state');"
    }

    class ViewableChangeEventCommand(visible: Boolean)
        : MraidCommand2 {

        override val script = "mraid.fireViewableChangeEvent($visible)"
    }

    class OpenCommand(url: String)
        : MraidCommand2 {

        // The decoded URL is quoted as a string literal, so a quote in it stays part of the URL.
        override val script = "mraid.open(${JSONObject.quote(URLDecoder.decode(url, "UTF-8"))});"
    }

    class ExposureChangeCommand(visible: Boolean, metrics: AdSize)
        : MraidCommand2 {

        /**
         * Exposure is 100 when visible and 0 otherwise, followed by 0,0, the width, the height and
         * null.
         */
        override val script = """
            mraid.fireExposureChangeEvent(${if (visible) 100 else 0},0,0,${metrics.width},${metrics.height}, null)
        """.trimIndent()
    }

    class LogLevelCommand(active: Boolean)
        : MraidCommand2 {

        /**
         * When active is true the level is DEBUG, otherwise NONE.
         */
        override val script = "mraid.logLevel = mraid.LogLevelEnum.${if (active) "DEBUG" else "NONE"};"
    }

    class AudioVolumeChangeCommand(percentage: Int)
        : MraidCommand2 {

        override val script = "mraid.fireAudioVolumeChangeEvent($percentage)"
    }
}
