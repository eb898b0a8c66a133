/*
 * Builds one process-wide JsonConverter backed by a Moshi instance that has the project's custom
 * adapters registered.
 */
package json.adapters

import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.BidTypeAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.DspCreativeAdapterFactory
import com.elvelin.inventory.navidad.core.events.types.AdEventInfoPricePrecisionAdapter
import com.elvelin.inventory.navidad.core.events.types.AdEventInfoRevenueSourceAdapter
import com.elvelin.inventory.navidad.core.events.types.AdEventInfoTypeAdapter
import com.elvelin.inventory.navidad.o7.config.AdAdapterTypeAdapter
import com.elvelin.inventory.navidad.o7.config.AdapterInitTypeAdapter
import com.elvelin.inventory.navidad.o7.config.BigDecimalAdapter
import com.elvelin.inventory.navidad.o7.config.DurationAdapter
import com.elvelin.inventory.navidad.o7.config.StopConditionAdapter
import com.squareup.moshi.Moshi
import json.moshi.MoshiJsonConverter

object MoshiHolder {
    /**
     * The Moshi instance is built on first access only; Kotlin's default lazy mode synchronizes
     * that first build, so concurrent callers share one converter.
     */
    val converter: JsonConverter by lazy { buildConverter() }

    private fun buildConverter(): JsonConverter {
        // Moshi tries added adapters in registration order, ahead of its built-ins. This lets the
        // SkipInvalidElements factory claim annotated lists and lets ObjectAdapterFactory claim
        // Any before the standard object adapter.
        val moshi = Moshi.Builder()
            .add(SkipInvalidListAdapter.factory)
            .add(ObjectAdapterFactory())
            .add(StopConditionAdapter())
            .add(AdAdapterTypeAdapter())
            .add(AdapterInitTypeAdapter())
            .add(DurationAdapter())
            .add(BigDecimalAdapter())
            .add(AdEventInfoPricePrecisionAdapter())
            .add(AdEventInfoTypeAdapter())
            .add(AdEventInfoRevenueSourceAdapter())

            .add(BidTypeAdapter())
            .add(DspCreativeAdapterFactory())
            .build()

        // Callers depend only on the JsonConverter interface, and Moshi stays hidden behind this
        // wrapper.
        return MoshiJsonConverter(moshi)
    }

}
