/*
 * Base for banner display strategies that converts retry and load-limit settings into millisecond
 * and Long fields.
 */
package ads.banner

import ad.display.StorageAdDisplayStrategy
import app.ads.storage.AdStorageController
import java.util.concurrent.TimeUnit

abstract class BannerLoaderBase(
    adStorageController: AdStorageController,
    bannerRetryLoadIntervalSecs: Int,
    bannerLoadCounterLimit: Int,
) : StorageAdDisplayStrategy(adStorageController) {
    /**
     * Seconds become milliseconds, e.g. 30 gives 30000.
     */
    val bannerRetryIntervalMillis = TimeUnit.SECONDS.toMillis(bannerRetryLoadIntervalSecs.toLong())
    val bannerLoadCounterLimit = bannerLoadCounterLimit.toLong()
}
