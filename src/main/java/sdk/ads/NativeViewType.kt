/*
 * Pairs each native ad slot with the string key used to find its view in the placeholder map
 * passed to NativeAdViews.
 */
package sdk.ads

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal enum class NativeViewType(val key: String) {
    NATIVE_CONTAINER("NativeAdsContainerView"),
    MEDIA_VIEW("NativeAdsMediaView"),
    ICON_VIEW("NativeAdsIconView"),
    TITLE_VIEW("NativeAdsTitleLabel"),
    DESCRIPTION_VIEW("NativeAdsDescriptionLabel"),
    CTA_BUTTON("NativeAdsCtaButton"),
    AD_CHOICES_VIEW("NativeAdsAdChoicesView"),
    AD_FLAG_VIEW("NativeAdsAdFlagView")
}
