/*
 * Records how long an ad unit result was shown, then hands the unit and result to the inherited
 * result processing, logging entry and exit.
 */
package ads.banner

import ad.display.AdUnitResultProcessorImpl
import ads.mediation.AdUnit2 as AdUnit
import ads.registry.ControllerRegistry
import app.ads.storage.AdUnitResult
import adformat.siriusLogger as LogTags

class ShownTimeProcessor(
    adStorageControllerRegistry: ControllerRegistry
) : AdUnitResultProcessorImpl(adStorageControllerRegistry) {
    fun updateShownTimeInterval(
        adUnit: AdUnit,
        adUnitResult: AdUnitResult?,
        shownTime: Long
    ) {
        LogTags.log(
            "$adUnit ResultProcessor updateShownTimeInterval(${adUnitResult?.adAdapter?.adapterName}, shownTime=$shownTime) - Entry"
        )

        // A null result skips the update but is still passed to processAdUnitResult.
        adUnitResult?.updateShownTimeInterval(shownTime)
        processAdUnitResult(adUnit, adUnitResult)

        LogTags.log("$adUnit ResultProcessor updateShownTimeInterval() - Exit")
    }
}
