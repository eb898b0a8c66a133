/*
 * Maps each Logger2 call onto a_2.u, called with the name given at construction. The marked
 * variants first put the marker's name in front of the message.
 */
package app.logging

import androidx.annotation.RestrictTo
import yc.a_2

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class TimberLogger(private val name: String) : Logger2 {

    override fun info(msg: String) {
        a_2.u(name).q(msg)
    }

    override fun infoMarked(marker: Marker, msg: String) {
        a_2.u(name).q(withMarker(marker, msg))
    }

    override fun warnMarked(marker: Marker, msg: String) {
        a_2.u(name).k(withMarker(marker, msg))
    }

    override fun debug(msg: String) {
        a_2.u(name).a(msg)
    }

    /**
     * logDebug goes through d, while debug and verboseMarked both go through a.
     */
    override fun logDebug(msg: String) {
        a_2.u(name).d(msg)
    }

    /**
     * The throwable is passed before the message, here and in the other throwable variants.
     */
    override fun error(msg: String, throwable: Throwable) {
        a_2.u(name).f(throwable, msg)
    }

    override fun verboseMarked(marker: Marker, msg: String) {
        a_2.u(name).a(withMarker(marker, msg))
    }

    override fun errorMarked(marker: Marker, msg: String, throwable: Throwable) {
        a_2.u(name).f(throwable, withMarker(marker, msg))
    }

    /**
     * wtfMarked goes through r instead of f but passes its arguments in the same order.
     */
    override fun wtfMarked(marker: Marker, msg: String, throwable: Throwable) {
        a_2.u(name).r(throwable, withMarker(marker, msg))
    }

    /**
     * For example, marker "DisplayObstructions" with msg "ready" gives "DisplayObstructions:
     * ready".
     */
    private fun withMarker(marker: Marker, msg: String): String = "${marker.name}: $msg"
}
