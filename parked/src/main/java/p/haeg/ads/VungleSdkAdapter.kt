/*
 * Describes the Vungle SDK to the adapter layer: a fixed AdSdk.VUNGLE, a version read by name from
 * Vungle's BuildConfig, and availability based on whether VungleAds can be found.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.vungle.ads.BuildConfig

class VungleSdkAdapter : AdSdkAdapter() {

    private val sdk: AdSdk = AdSdk.VUNGLE

    override fun getAdSdk(): AdSdk {
        return sdk
    }

    override fun getVersionName(): String {
        return StaticFieldReader.readString(BuildConfig::class.java, "VERSION_NAME")
    }

    override fun isVungleAvailable(): Boolean = ClassChecker.isSdkClassPresent("com.vungle.ads.VungleAds")
}
