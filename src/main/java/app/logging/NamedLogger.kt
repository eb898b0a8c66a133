package app.logging

import timber.log.Timber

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
     * Only name is stored, so every call evaluates Timber.tag(name) again rather than reusing a result.
     */
    override fun verbose(msg: String) = Timber.tag(name).v(msg)
    override fun debugMessage(msg: String) = Timber.tag(name).d(msg)
    override fun infoWithMarker(marker: Marker, msg: String) = Timber.tag(name).i(marker.format(msg))
    override fun warnWithMarker(marker: Marker, msg: String, throwable: Throwable?) =
        Timber.tag(name).w(throwable, marker.format(msg))
    override fun debug(msg: String) = Timber.tag(name).d(msg)
    override fun errorWithMarker(marker: Marker, msg: String, throwable: Throwable) =
        Timber.tag(name).e(throwable, marker.format(msg))
    /**
     * Unlike errorWithMarker, no marker prefix is added here.
     */
    override fun error(msg: String, throwable: Throwable) = Timber.tag(name).e(throwable, msg)
    override fun debugWithMarker(marker: Marker, msg: String) = Timber.tag(name).d(marker.format(msg))
    override fun verboseWithMarker(marker: Marker, msg: String) = Timber.tag(name).v(marker.format(msg))
    override fun info(msg: String) = Timber.tag(name).i(msg)
    override fun warn(msg: String, throwable: Throwable?) = Timber.tag(name).w(throwable, msg)
    override fun log(msg: String) = Timber.tag(name).d(msg)
    override fun error(throwable: Throwable, msg: String) = Timber.tag(name).e(throwable, msg)
    override fun error(msg: String) = Timber.tag(name).e(msg)
}
