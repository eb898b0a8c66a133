package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.inmobi.sdk.InMobiSdk

/**
 * InMobi SDK adapter for MibeFen integration.
 * 
 * This adapter provides support for InMobi SDK integration with MibeFen.
 */
internal class InMobiSdkAdapter : AdSdkAdapter() {
    private val adSdk = AdSdk.INMOBI

    override fun getAdSdk(): AdSdk = adSdk

    override fun getSdkVersion(): String {
        return InMobiSdk.getVersion()
    }

    /**
     * Availability depends on InMobiSdk alone, the only class getSdkVersion calls.
     */
    override fun isAvailable(): Boolean =
        ClassChecker.isClassAvailable("com.inmobi.sdk.InMobiSdk")
}
