/*
 * Sorts a bid ad into a creative profile. The interactive attribute is checked first, then
 * non-native display markup is classified by its content, and anything else falls back to the
 * default profile.
 */
package io.bidmachine.models

import com.explorestack.protobuf.adcom.Ad
import com.explorestack.protobuf.adcom.CreativeAttribute
import io.bidmachine.rendering.model.engagedclick.CreativeProfile
import io.bidmachine.rendering.model.engagedclick.CreativeProfileInfo
import io.bidmachine.rendering.model.engagedclick.ProfileSource
import io.bidmachine.rendering.utils.CreativeProfileClassifier

fun Ad.classifyCreativeProfile(): CreativeProfileInfo =
    if (attrList.contains(CreativeAttribute.CREATIVE_ATTRIBUTE_USER_INTERACTIVE)) {
        CreativeProfileInfo(
            creativeProfile = CreativeProfile.PLAYABLE,
            profileSource = ProfileSource.BID_ATTR_13
        )
    } else if (hasDisplay() && !display.hasNative()) {
        CreativeProfileClassifier.classifyByMarkup(display.adm)
    } else {
        CreativeProfileInfo.DEFAULT_CREATIVE_PROFILE_INFO
    }
