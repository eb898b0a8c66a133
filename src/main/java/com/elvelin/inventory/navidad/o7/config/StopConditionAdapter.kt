/*
 * Moshi adapter that reads a StopCondition through StopCondition.findByName, which may yield null,
 * and writes it back as its name.
 */
package com.elvelin.inventory.navidad.o7.config

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class StopConditionAdapter {
    @FromJson
    fun fromJson(value: String): StopCondition? {
        return StopCondition.findByName(value)
    }

    @ToJson
    fun toJson(value: StopCondition): String {
        return value.name
    }
}
