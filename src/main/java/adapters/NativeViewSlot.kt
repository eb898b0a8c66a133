package adapters

/**
 * Predefined view slots that can be populated when displaying native ads.
 * Each slot represents a replaceable view identified by its [key] in the
 * placeholder view map.
 */
enum class NativeViewSlot(val key: String) {
    /**
     * Keys must exactly match the keys of the host's placeholder map, because NativeAdViews looks
     * views up by these strings.
     */
    NATIVE_CONTAINER("NativeAdsContainerView"),
    MEDIA_VIEW("NativeAdsMediaView"),
    ICON_VIEW("NativeAdsIconView"),
    TITLE_VIEW("NativeAdsTitleLabel"),
    DESCRIPTION_VIEW("NativeAdsDescriptionLabel"),
    CTA_BUTTON("NativeAdsCtaButton"),
    AD_CHOICES_VIEW("NativeAdsAdChoicesView"),
    AD_FLAG_VIEW("NativeAdsAdFlagView");
}
