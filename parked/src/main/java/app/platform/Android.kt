/*
 * Applies the caller's configuration block to a new PlatformBuilder and returns a PlatformManager
 * built from it.
 */
package app.platform

import app.core.AdAdapterParamsFactory
import app.core.AdvertisingIdInfoManager

data object Android : AdAdapterParamsFactory<PlatformBuilder> {
    override fun build(block: PlatformBuilder.() -> Unit): AdvertisingIdInfoManager {
        val b = PlatformBuilder().apply(block)
        return PlatformManager(b)
    }
}
