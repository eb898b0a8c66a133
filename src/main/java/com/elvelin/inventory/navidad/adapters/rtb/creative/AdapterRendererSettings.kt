/*
 * Holds renderer settings read from short JSON keys and builds the embedded or fullscreen renderer
 * settings from them. The fullscreen build fills in a missing close-button delay and combines the
 * stored flags with per-request arguments.
 */
package com.elvelin.inventory.navidad.adapters.rtb.creative

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import renderer.EmbeddedRendererSettings
import renderer.FullscreenRendererSettings
import renderer.RendererFormat
import renderer.RendererOrientation

@JsonClass(generateAdapter = true)
data class AdapterRendererSettings(
    @Json(name = "sCBA")
    val showCloseButtonAfter: Duration? = 5.seconds,
    @Json(name = "uSO")
    val useInlineInstall: Boolean = true,
    @Json(name = "sVDE")
    val isSkipDialogEnabled: Boolean = true,
    @Json(name = "iSA")
    val isIgnoreSafeArea: Boolean? = false,
) {
    fun buildFormatRequest(format: RendererFormat, isOmRequired: Boolean) =
        EmbeddedRendererSettings(
            format = format,
            useInlineInstall = useInlineInstall,
            isOmRequired = isOmRequired,
        )

    /**
     * A null showCloseButtonAfter, which a JSON null for sCBA can produce, falls back to 5
     * seconds. The skip dialog is on only for rewarded requests with the flag set, e.g. flag true
     * and isRewarded false gives false.
     */
    fun buildRequestConfig(
        format: RendererFormat?,
        isRewarded: Boolean,
        isOmRequired: Boolean,
        orientation: Int?,
    ) = FullscreenRendererSettings(
        format = format,
        showCloseButtonAfter = showCloseButtonAfter ?: 5.seconds,
        useInlineInstall = useInlineInstall,
        isSkipDialogEnabled = isSkipDialogEnabled && isRewarded,
        isOmRequired = isOmRequired,
        orientation = when (orientation) {
            1 -> RendererOrientation.PORTRAIT
            0 -> RendererOrientation.LANDSCAPE
            else -> null
        },
    )
}
