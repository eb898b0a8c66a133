/*
 * Typed front end to LogDispatcher: each level method turns a LogTag into its label and forwards
 * it with the message, with the throwable defaulting to null.
 */
package ads.vast.log

object Logger2 {
    /**
     * Each label is the category string listeners receive, so MRAID arrives as "mraid".
     */
    enum class LogTag(val label: String) {
        API("api"), FORMAT("format"), VAST("vast"), MRAID("mraid"),
        OM("om"), LINKS("links"), INTENT("intent")
    }

    fun verbose(tag: LogTag, message: String, throwable: Throwable? = null) = LogDispatcher.verbose(tag.label, message, throwable)
    fun debug(tag: LogTag, message: String, throwable: Throwable? = null) = LogDispatcher.debug(tag.label, message, throwable)
    fun info(tag: LogTag, message: String, throwable: Throwable? = null) = LogDispatcher.info(tag.label, message, throwable)
    fun warn(tag: LogTag, message: String, throwable: Throwable? = null) = LogDispatcher.warn(tag.label, message, throwable)
    fun error(tag: LogTag, message: String, throwable: Throwable? = null) = LogDispatcher.error(tag.label, message, throwable)
}
