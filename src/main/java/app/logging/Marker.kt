package app.logging

/**
 * A lightweight representation of a log marker. Markers are identified by a
 * [name] and are used to annotate log messages with additional context.
 */
interface Marker {
    /**
     * NamedLogger puts this before the message, followed by a colon.
     */
    val name: String
}
