/*
 * Contract for one mediation strategy. selectAd runs a blocking selection over the given adapters,
 * stop conditions, processors and storage, and returns a FinishReason or null.
 */
package ad.selection

import ad.adapter.AdAdapter
import ads.selection.SelectorControllerContext
import ads.selection2.AdSelectorProcessor
import android.app.Activity
import app.ads.storage.AdStorageController
import app.ads2.AppService
import app.loadpolicy.Condition2
import com.elvelin.inventory.navidad.core.common.FinishReason
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

interface AdSelectionStrategy {
    val name2: String

    @Throws(InterruptedException::class)
    fun selectAd(
        activity: Activity,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        adAdapters: List<AdAdapter>,
        stopConditions: List<Condition2>,
        adSelectorProcessors: List<AdSelectorProcessor>?,
        adStorageController: AdStorageController,
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext
    ): FinishReason?

    val selectorType: MediationType

    val timeout: Long
}
