package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.naver.gfpsdk.GfpSdk

/**
 * GFP SDK adapter for MibeFen integration.
 * 
 * This adapter provides support for GFP SDK integration with MibeFen.
 */
internal class GfpSdkAdapter : AdSdkAdapter() {
    private val adSdk = AdSdk.GFP

    override fun getAdSdk(): AdSdk = adSdk

    override fun getSdkVersion(): String {
        return try {
            GfpSdk.getSdkProperties().sdkVersion
        } catch (e: Exception) {
            // Version lookup failures are logged and reported as 0.0.0 instead of being thrown.
            ErrorLogger.log(e)
            "0.0.0"
        }
    }

    /**
     * Both classes that getSdkVersion touches must be present.
     */
    override fun isAvailable(): Boolean =
        ClassChecker.isClassAvailable("com.naver.gfpsdk.GfpSdk") && ClassChecker.isClassAvailable("com.naver.gfpsdk.properties.SdkProperties")
}
