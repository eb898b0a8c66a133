/*
 * Builds a MaxAdObjectHandler from the shared AdNetworkParams. For MAX loads, fetchTarget first
 * replaces adObject with what AdObjectTools.resolveMaxAdObject derives from it. Other SDKs get
 * adObject back untouched.
 */
package p.haeg.ads

class MaxAdNetworkWrapper(
    val adNetworkParams: AdNetworkParams,
) : CachedHolder() {
    override fun getNetworkParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun createResult(): AdNetworkHandler {
        return MaxAdObjectHandler().createAdObject(getNetworkParams())
    }

    override fun fetchTarget(): Any? {
        return when (getNetworkParams().adObjectParams.adSdk) {
            com.mibefen.sdk.engine.AdSdk.MAX ->
                resolveMaxAdObject()

            else ->
                getNetworkParams().adObject
        }
    }

    override fun createAdNetworkUnit(): Void? {
        return null
    }

    private fun resolveMaxAdObject(): Any? {
        // Whatever the resolver returns is written back, so later readers of the params see the
        // resolved object.
        getNetworkParams().adObject = AdObjectTools.resolveMaxAdObject(getNetworkParams().adObject)
        return getNetworkParams().adObject
    }
}
