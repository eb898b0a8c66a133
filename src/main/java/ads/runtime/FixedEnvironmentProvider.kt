/*
 * Supplies EnvironmentProvider with the AdvertisingInfoProvider given to its constructor, which is
 * never replaced.
 */
package ads.runtime

import app.device.AdvertisingInfoProvider

class FixedEnvironmentProvider(override val environmentInfo: AdvertisingInfoProvider) :
    EnvironmentProvider
