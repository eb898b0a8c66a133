package app.logging

/** Default concrete [Marker] implementation. */
class NamedMarker(override val name: String) : Marker
