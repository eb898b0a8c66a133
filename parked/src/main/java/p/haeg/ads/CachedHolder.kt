/*
 * Lazily builds and caches, per holder, a result object, an ad network unit and a weak reference
 * to the ad object, using subclass hooks to fetch the target and create each piece. Looking up the
 * result or the unit first resolves the weak reference, which may replace the params' ad object
 * with the fetched target. clear drops all three and releases the result. A companion keeps a map
 * shared by every holder.
 */
package p.haeg.ads

import java.lang.ref.WeakReference

abstract class CachedHolder {

    private var cachedResult: AdNetworkAdObject? = null
    private var cachedRef: WeakReference<Any>? = null
    private var adNetworkUnit: AdNetworkUnit? = null

    abstract fun fetchTarget(): Any?

    abstract fun getNetworkParams(): AdNetworkParams

    abstract fun createResult(): AdNetworkAdObject?

    abstract fun createAdNetworkUnit(): AdNetworkUnit?

    companion object {
        private var sharedParams: Map<String, Any>? = null

        fun getSharedParams(): Map<String, Any>? = sharedParams

        fun setSharedParams(params: Map<String, Any>?) {
            sharedParams = params
        }
    }


    fun getCachedResult(): AdNetworkAdObject? {
        if (cachedResult == null) {
            getSyncObject()
            cachedResult = createResult()
        }
        return cachedResult
    }

    // Falls back to a fresh object when the referenced target is gone.
    fun getSyncObject(): Any {
        return getWeakRef()?.get() ?: Any()
    }
    open fun getAdNetworkUnit(): AdNetworkUnit? {
        if (adNetworkUnit == null) {
            getSyncObject()
            adNetworkUnit = createAdNetworkUnit()
        }
        return adNetworkUnit
    }

    fun getWeakRef(): WeakReference<Any>? {
        if (cachedRef == null) {
            fetchTarget()?.let {
                getNetworkParams().adObject = it
            }
            // Once set, the reference stays cached, so fetchTarget is not called again until clear
            // resets it.
            cachedRef = WeakReference(getNetworkParams().adObject)
        }
        return cachedRef
    }

    open fun setAdNetworkUnit(adNetworkUnit: AdNetworkUnit?) {
        this.adNetworkUnit = adNetworkUnit
    }

    open fun clear() {
        cachedRef?.clear()
        cachedRef = null
        cachedResult?.release()
        cachedResult = null
        setAdNetworkUnit(null)
    }
}
