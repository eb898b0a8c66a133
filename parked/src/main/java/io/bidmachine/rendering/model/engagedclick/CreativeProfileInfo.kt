/*
 * Pairs a creative profile with the source it was derived from; the shared default is REGULAR with
 * source NONE.
 */
package io.bidmachine.rendering.model.engagedclick

internal class CreativeProfileInfo(
    val creativeProfile: CreativeProfile,
    val profileSource: ProfileSource,
) {

    companion object {
        val DEFAULT_CREATIVE_PROFILE_INFO = CreativeProfileInfo(CreativeProfile.REGULAR, ProfileSource.NONE)
    }

}
