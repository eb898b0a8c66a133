/*
 * Banner result processor: updateShownTimeInterval3 records the shown time on the result when it
 * is not null, then always passes the result, null included, to processResult.
 */
package adbanner

import androidx.annotation.RestrictTo
import ad.storage.AdResult
import app.ads.display.StorageAdUnitResultProcessor
import adunit.AdUnit2
import ads.registry.AdControllerRegistry
import logging.LogTags

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class BannerAdUnitResultProcessor(adStorageControllerRegistry: AdControllerRegistry) : StorageAdUnitResultProcessor(adStorageControllerRegistry) {
    fun updateShownTimeInterval3(adUnit: AdUnit2, result: AdResult?, shownTime: Long) {
        LogTags.log("$adUnit ResultProcessor updateShownTimeInterval(${result?.adAdapter?.adUnitId}, shownTime=$shownTime) - Entry")
        result?.updateShownTimeInterval2(shownTime)
        processResult(adUnit, result)
        LogTags.log("$adUnit ResultProcessor updateShownTimeInterval() - Exit")
    }
}
