/*
 * Holds display retry and timing settings under short JSON keys. adapterShowTime is @Transient, so
 * the generated adapter never reads or writes it, and it keeps its 3-second default.
 */
package com.elvelin.inventory.navidad.o7.config

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DisplayStrategy(
    @Json(name = "i")
    val id: String = "",
    @Json(name = "bRLIS")
    var retryLoadInterval: Duration? = 5.seconds,
    @Json(name = "bLCL")
    val loadCounterLimit: Int? = 3,
    @Transient
    var adapterShowTime:Duration? = 3.seconds,
    @Json(name = "p")
    val priorityNetworks:List<String> = listOf(),
)
