/*
 * Bundles what one ad feature needs: event bus, scope, SDKs, ad format, unit id, activity class
 * names, an optional player muter and a foreground-object getter.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.CoroutineScope

data class FeaturesParams(
    var eventBus: EventBus?,
    val coroutineScope: CoroutineScope,
    val adSdk: AdSdk,
    val displayActivityClassNameList: List<String>,
    val presentationAdFormat: AdFormat,
    val mediationSdk: AdSdk,
    val adUnitId: String?,
    var playerMuter: PlayerMuter? = ExtraDataHolder(),
    var getForegroundClosableObject: (() -> Any?)? = null,
) {
    /** @suppress */
    fun release() {
        // The muter is released before being dropped; only the var fields are cleared.
        playerMuter?.release()
        getForegroundClosableObject = null
        playerMuter = null
        eventBus = null
    }
}
