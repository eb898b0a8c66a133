/*
 * Holds the block configuration items read from the "mBACs" key and returns only those whose
 * active flag is true.
 */
package com.elvelin.inventory.navidad.o7.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BlockConfiguration (
    @Json(name = "mBACs")
    var blockConfigurationItem: List<BlockConfigurationItem> = listOf()
){
    fun getActiveItems(): List<BlockConfigurationItem> {
        return blockConfigurationItem.filter { it.active }
    }
}
