/*
 * Result of a markup check: the kind, its confidence, and readable reasons.
 */
package welvatia

data class WelvaTiaDetection(
    val kind: MarkupKind,
    val confidence: DetectionConfidence,
    val reasons: List<String>,
)
