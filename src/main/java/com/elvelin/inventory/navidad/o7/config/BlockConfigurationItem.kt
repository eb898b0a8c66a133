/*
 * Describes one block: two ids, an optional adjustment factor and its ad adapter configs. It also
 * filters those configs down to the active ones.
 */
package com.elvelin.inventory.navidad.o7.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BlockConfigurationItem (
    @Json(name = "mBI")
    val mediationBlockId: String = "",
    @Json(name = "mBII")
    val blockImplementationId: String = "",
    @Json(name = "c")
    val adjustmentFactor: Double? = null,
    @Json(name = "aACs")
    var adAdapterConfig: List<AdAdapterConfig> = listOf(),
    @Json(name = "active")
    var active: Boolean = true,
){
    /**
     * Keeps the source order and returns an empty list when no config is active.
     */
    fun getActiveAdAdapterConfigs(): List<AdAdapterConfig> {
        return adAdapterConfig.filter { it.active }
    }
}
