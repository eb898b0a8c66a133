/*
 * Banner display strategy base that turns the retry interval from seconds into milliseconds (5
 * becomes 5000) and widens the load counter limit to Long for the display controller.
 */
package adbanner

import androidx.annotation.RestrictTo
import ad.storage.AdStorageController
import app.ads.display.BaseDisplayStrategy
import java.util.concurrent.TimeUnit

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class BannerDisplayStrategy(adStorageController: AdStorageController, bannerRetryLoadIntervalSecs: Int, bannerLoadCounterLimit: Int) :
    BaseDisplayStrategy(adStorageController) {
    val retryIntervalMillis: Long = TimeUnit.SECONDS.toMillis(bannerRetryLoadIntervalSecs.toLong())
    val loadCounterLimit: Long = bannerLoadCounterLimit.toLong()
}
