/*
 * Singleton factory: applies the caller's block to a fresh PlatformBuilder, wraps it in
 * PlatformImpl, and prints as "Android".
 */
package platform.android

import platform.core.AdAdapterCreationParamsFactory
import platform.core.ProgressTracker

data object AndroidPlatform : AdAdapterCreationParamsFactory<PlatformBuilder> {
    override fun build(block: PlatformBuilder.() -> Unit): ProgressTracker {
        val builder = PlatformBuilder().apply(block)
        return PlatformImpl(builder)
    }

    override fun toString(): String = "Android"
}
