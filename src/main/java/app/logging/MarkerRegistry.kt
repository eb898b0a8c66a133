package app.logging

import java.util.concurrent.ConcurrentHashMap

/** Simple registry that ensures each marker is created only once. */
object MarkerRegistry {
    /**
     * Once stored, the same name always returns the same NamedMarker instance.
     */
    private val markers = ConcurrentHashMap<String, Marker>()

    @JvmStatic
    fun getMarker(name: String): Marker = markers.getOrPut(name) { NamedMarker(name) }
}
