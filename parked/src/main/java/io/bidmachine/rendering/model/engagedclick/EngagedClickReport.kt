/*
 * Carries the outcome of one engaged-click evaluation: the action, the profile and its source,
 * optional diff scores, and how long the interaction lasted in milliseconds.
 */
package io.bidmachine.rendering.model.engagedclick

class EngagedClickReport(
    val engagedClickAction: EngagedClickAction,
    val profile: CreativeProfile,
    val source: ProfileSource,
    val diffScore: Double?,
    val ambientDiff: Double?,
    val interactionDurationMs: Long,
) {

    /**
     * Renders every field as comma-separated "name - value" pairs; null scores print as the text
     * null.
     */
    override fun toString(): String {
        return "engagedClickAction - $engagedClickAction, " +
                "profile - $profile, " +
                "source - $source, " +
                "diffScore - $diffScore, " +
                "ambientDiff - $ambientDiff, " +
                "interactionDurationMs - $interactionDurationMs"
    }

}
