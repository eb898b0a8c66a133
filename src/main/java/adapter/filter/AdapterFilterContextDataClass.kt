/*
 * Immutable holder that AdapterFilterContextBuilder.build() returns; as a data class, contexts
 * with equal fields compare equal.
 */
package adapter.filter

import ad.adapter.IbaStatus

internal data class AdapterFilterContextDataClass(
    override val loadCount: Int,
    override val maxCap: Int,
    override val providerNetwork: String,
    override val adapterIbaStatus: IbaStatus,
    override val storageCount: Int,
    override val storageCap: Int,
    override val isStaticIntegration: Boolean,
    override val isIbaAdapter: Boolean,
    override val adUnit: String
) : AdapterFilterContext
