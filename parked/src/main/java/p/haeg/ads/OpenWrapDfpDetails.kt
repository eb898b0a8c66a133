/*
 * Describes the OpenWrap DFP SDK: it counts as present when its main class is found, and its
 * version comes from that class.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.pubmatic.sdk.common.OpenWrapSDK

class OpenWrapDfpDetails : AdNetworkSdkDetails() {
    override fun getAdSdk(): AdSdk = AdSdk.OPEN_WRAP_DFP

    override fun getSdkVersion(): String = OpenWrapSDK.getVersion()

    override fun isSdkPresent(): Boolean = ClassChecker.isClassAvailable("com.pubmatic.sdk.common.OpenWrapSDK")
}
