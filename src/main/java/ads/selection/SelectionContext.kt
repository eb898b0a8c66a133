/*
 * Holds the per-step state of one ad selection pass. Its derived properties are read live from the
 * shared controller context and the storage controller.
 */
package ads.selection

import app.ads.storage.AdStorageController
import ads.mediation.AdType

data class SelectionContext(
    val position: Int = 0,
    val iteration: Int = 0,
    val isConditionMet: Boolean = false,
    val currentLoadedAdsNumber: Int = 0,
    val selectorControllerContext: SelectorControllerContext,
    val adSelectorId: String?,
    val adStorageController: AdStorageController,
    val isAlreadyNoConnectionFilteredAdapter: Boolean = false,
    val adType: AdType,
    val selectionIdOverride: Long? = null
) {
    // Falls back to the controller context's selection id when no override is set.
    val selectionId: Long
        get() = selectionIdOverride ?: selectorControllerContext.selectionId

    /**
     * Not cached: each read asks storage again, so two successive reads can differ.
     */
    val storedAdCount: Int
        get() = adStorageController.countShowable()
}
