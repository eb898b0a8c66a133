package app.logging

/**
 * Logger interface with plain variants and [Marker] based variants that prefix
 * the message with the marker name.
 */
interface Logger2 {
    /**
     * Marker variants take the marker first; warn and error variants also require a non-null
     * throwable.
     */
    fun verbose(msg: String)
    fun debugMessage(msg: String)
    fun infoWithMarker(marker: Marker, msg: String)
    fun warnWithMarker(marker: Marker, msg: String, throwable: Throwable? = null)
    fun debug(msg: String)
    fun errorWithMarker(marker: Marker, msg: String, throwable: Throwable)
    fun error(msg: String, throwable: Throwable)
    fun debugWithMarker(marker: Marker, msg: String)
    fun verboseWithMarker(marker: Marker, msg: String)
    fun info(msg: String)
    fun warn(msg: String, throwable: Throwable? = null)
    fun log(msg: String)
    fun error(throwable: Throwable, msg: String)
    fun error(throwable: Throwable) = error(throwable, throwable.message ?: "")
    fun error(msg: String)
}
