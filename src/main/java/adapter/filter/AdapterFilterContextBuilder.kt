/*
 * Collects the fields of an AdapterFilterContext through plain setters and turns them into an
 * immutable AdapterFilterContextDataClass on build(). Setters return Unit, so they are not
 * chained; adapterFilterContext runs them inside a lambda with the builder as receiver and then
 * calls build(). Each build() creates a new object holding the values set so far.
 */
package adapter.filter

import ad.adapter.IbaStatus

class AdapterFilterContextBuilder {

    /**
     * Fields never set keep these defaults: loadCount and maxCap -1, storageCount 0, storageCap 1,
     * both flags false, empty strings and IBA_NOT_SET, the same fallbacks
     * AdapterFilterContextImplBuilder uses.
     */
    private var loadCount = -1
    private var maxCap = -1
    private var providerNetwork = ""
    private var adapterIbaStatus: IbaStatus = IbaStatus.IBA_NOT_SET
    private var storageCount = 0
    private var storageCap = 1
    private var isStaticIntegration = false
    private var isIbaAdapter = false
    private var adUnit = ""


    fun build(): AdapterFilterContext = AdapterFilterContextDataClass(
        loadCount = loadCount,
        maxCap = maxCap,
        providerNetwork = providerNetwork,
        adapterIbaStatus = adapterIbaStatus,
        storageCount = storageCount,
        storageCap = storageCap,
        isStaticIntegration = isStaticIntegration,
        isIbaAdapter = isIbaAdapter,
        adUnit = adUnit
    )


    fun setAdUnit(adUnit: String) {
        this.adUnit = adUnit
    }

    fun setAdapterIbaStatus(adapterIbaStatus: IbaStatus) {
        this.adapterIbaStatus = adapterIbaStatus
    }

    fun setIbaAdapter(ibaAdapter: Boolean) {
        this.isIbaAdapter = ibaAdapter
    }

    fun setLoadCount(loadCount: Int) {
        this.loadCount = loadCount
    }

    fun setMaxCap(maxCap: Int) {
        this.maxCap = maxCap
    }

    fun setProviderNetwork(providerNetwork: String) {
        this.providerNetwork = providerNetwork
    }

    fun setStaticIntegration(isStaticIntegration: Boolean) {
        this.isStaticIntegration = isStaticIntegration
    }

    fun setStorageCap(storageCap: Int) {
        this.storageCap = storageCap
    }

    fun setStorageCount(storageCount: Int) {
        this.storageCount = storageCount
    }
}
