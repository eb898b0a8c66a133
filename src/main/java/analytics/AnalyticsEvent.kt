/*
 * Holds one analytics event: group and event ids plus optional timing, session, payload and five
 * generic parameters, all private and fixed at construction. The timestamp defaults to the
 * wall-clock time when the event is built, and the class is open for subclassing.
 */
package analytics

open class AnalyticsEvent(
        private val groupId: String,
        private val eventId: String,
        private val timeStamp: Long = System.currentTimeMillis(),
        private val elapsedTime: Long? = null,
        private val alwaysEnabled: Boolean = false,
        private val engineSessionId: Long? = null,
        private val data: String? = null,
        private val param1: String? = null,
        private val param2: String? = null,
        private val param3: Long? = null,
        private val param4: Long? = null,
        private val param5: String? = null,
        private val immediate: Boolean = false
) {

    /**
     * Prints every field except engineSessionId, and null values appear as the text null, e.g.
     * data='null'.
     */
    override fun toString(): String {
        return "AnalyticsEvent: {" +
                "groupId='" + groupId + '\'' +
                ",eventId='" + eventId + '\'' +
                ",timeStamp=" + timeStamp +
                ",elapsedTime=" + elapsedTime +
                ",alwaysEnabled=" + alwaysEnabled +
                ",data='" + data + '\'' +
                ",param1='" + param1 + '\'' +
                ",param2='" + param2 + '\'' +
                ",param3=" + param3 +
                ",param4=" + param4 +
                ",param5='" + param5 + '\'' +
                ",immediate='" + immediate + '\'' +
                '}'
    }
}
