package app.logging

import hk.a_2

/**
 * Default [Logger2] implementation that delegates to the log tree tagged with the
 * supplied [name]. Marker aware variants simply prefix the message with the
 * marker name.
 */
class NamedLogger(private val name: String) : Logger2 {
    /**
     * Marker variants add a prefix: marker "net" with msg "up" logs "net: up".
     */
    private fun Marker.format(msg: String) = "${this.name}: $msg"

    /**
     * Only name is stored, so every call evaluates a_2.u(name) again rather than reusing a result.
     */
    override fun verbose(msg: String) = a_2.u(name).q(msg)
    override fun debugMessage(msg: String) = a_2.u(name).d(msg)
    override fun infoWithMarker(marker: Marker, msg: String) = a_2.u(name).k(marker.format(msg))
    override fun warnWithMarker(marker: Marker, msg: String, throwable: Throwable) =
        a_2.u(name).r(throwable, marker.format(msg))
    override fun debug(msg: String) = a_2.u(name).a(msg)
    override fun errorWithMarker(marker: Marker, msg: String, throwable: Throwable) =
        a_2.u(name).f(throwable, marker.format(msg))
    /**
     * Unlike errorWithMarker, no marker prefix is added here.
     */
    override fun error(msg: String, throwable: Throwable) = a_2.u(name).f(throwable, msg)
    override fun debugWithMarker(marker: Marker, msg: String) = a_2.u(name).a(marker.format(msg))
    override fun verboseWithMarker(marker: Marker, msg: String) = a_2.u(name).q(marker.format(msg))
    override fun info(msg: String) = a_2.u(name).k(msg)
}
