/*
 * Exposes one AdvertisingInfoProvider through the read-only environmentInfo property.
 */
package ads.runtime

import app.device.AdvertisingInfoProvider

interface EnvironmentProvider {
    val environmentInfo: AdvertisingInfoProvider
}
