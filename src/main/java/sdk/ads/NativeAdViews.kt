/*
 * Gathers a native ad's placeholder views from a map keyed by NativeViewType keys, so showNative
 * receives them as one bundle.
 */
package sdk.ads

import android.view.View
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class NativeAdViews(private val containerView: View?, placeholderViews: Map<String, View?>) {

    /**
     * Takes the container from the same map under its container key; an absent key gives null.
     */
    constructor(placeholderViews: Map<String, View?>) : this(placeholderViews[NativeViewType.NATIVE_CONTAINER.key], placeholderViews)

    /**
     * Each view is read once at construction, so later changes to the map are not seen; absent
     * keys give null.
     */
    private val iconView: View? = placeholderViews[NativeViewType.ICON_VIEW.key]
    private val titleView: View? = placeholderViews[NativeViewType.TITLE_VIEW.key]
    private val descriptionView: View? = placeholderViews[NativeViewType.DESCRIPTION_VIEW.key]
    private val mediaView: View? = placeholderViews[NativeViewType.MEDIA_VIEW.key]
    private val ctaButton: View? = placeholderViews[NativeViewType.CTA_BUTTON.key]
    private val adChoicesView: View? = placeholderViews[NativeViewType.AD_CHOICES_VIEW.key]
    private val adFlagView: View? = placeholderViews[NativeViewType.AD_FLAG_VIEW.key]

}
