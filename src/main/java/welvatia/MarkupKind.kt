/*
 * Markup kinds the detector can report, with UNKNOWN when nothing matched.
 */
package welvatia

enum class MarkupKind {
    VAST,
    MRAID,
    HTML,
    UNKNOWN
}
