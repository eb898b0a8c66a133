/*
 * Pulls the host's native ad template views from a placeholder map by NativeViewSlot key into
 * private fields; a key absent from the map leaves that view null.
 */
package adapters

import android.view.View

/**
 * Holds the host provided native ad template views, looked up by their
 * [NativeViewSlot] keys.
 */
class NativeAdViews(
    private val containerView: View?,
    placeholderViews: Map<String, View>
) {
    /**
     * Takes the container from the same map under the NATIVE_CONTAINER key, so only the map is
     * needed.
     */
    constructor(
        placeholderViews: Map<String, View>
    ) : this(
        placeholderViews[NativeViewSlot.NATIVE_CONTAINER.key],
        placeholderViews
    )

    private val iconView = placeholderViews[NativeViewSlot.ICON_VIEW.key]
    private val titleView = placeholderViews[NativeViewSlot.TITLE_VIEW.key]
    private val descriptionView = placeholderViews[NativeViewSlot.DESCRIPTION_VIEW.key]
    private val mediaView = placeholderViews[NativeViewSlot.MEDIA_VIEW.key]
    private val ctaView = placeholderViews[NativeViewSlot.CTA_BUTTON.key]
    private val adChoicesView = placeholderViews[NativeViewSlot.AD_CHOICES_VIEW.key]
    private val adFlagView = placeholderViews[NativeViewSlot.AD_FLAG_VIEW.key]
}
