/*
 * Supplies Moshi with the DspCreative adapter, but only when the requested raw type is
 * DspCreative; every other type returns null so Moshi tries its other factories.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

class DspCreativeAdapterFactory : JsonAdapter.Factory {
    override fun create(
        type: Type,
        annotations: Set<Annotation>,
        moshi: Moshi
    ): JsonAdapter<*>? {
        if (Types.getRawType(type) != DspCreative::class.java) return null
        // The lazy wrappers delay looking up the two concrete creative adapters until a creative
        // is first parsed.
        return DspCreativeJsonAdapter(
            manualNewsAdapter = lazy { moshi.adapter(DspCreative.ManualNews::class.java) },
            dreamBubbleAdapter = lazy { moshi.adapter(DspCreative.DreamBubble::class.java) }
        )
    }
}
