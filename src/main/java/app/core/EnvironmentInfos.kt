/*
 * Exposes an EnvironmentInfo under its AdvertisingInfoProvider type by returning the same
 * instance, with no wrapping or copying.
 */
package app.core

import app.device.AdvertisingInfoProvider
import app.device.EnvironmentInfo

abstract class EnvironmentInfos {

    companion object EnvironmentInfosImpl {

        @JvmStatic
        fun environmentInfo(
            environmentInfoInternal: EnvironmentInfo
        ): AdvertisingInfoProvider {
            return environmentInfoInternal
        }
    }

}
