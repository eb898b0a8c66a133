/*
 * Confidence levels, ordered from weakest to strongest, attached to each detection result.
 */
package welvatia

enum class DetectionConfidence {
    LOW,
    MEDIUM,
    HIGH
}
