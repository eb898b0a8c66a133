/*
 * Two adapter init modes, matched case-insensitively by fromName. @Keep tells the shrinker to keep
 * these constants as declared.
 */
package com.elvelin.inventory.navidad.o7.config

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = false)
enum class AdapterInitType {
    EAGER,
    LAZY,
    ;

    companion object {
        /** Known values, any case. Unknown or null → [EAGER]. */
        fun fromName(value: String?): AdapterInitType =
            entries.find { it.name.equals(value, ignoreCase = true) } ?: EAGER
    }
}
