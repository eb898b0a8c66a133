/*
 * Checks the two nullable strings in turn and throws as soon as one is null, using the matching
 * name argument in the error.
 */
package com.dralanix.uniwebview.internal.obfuscated

import kotlin.jvm.internal.Intrinsics

internal object NullChecks {
    @JvmStatic
    fun checkNotNullArgs(
        configHolder: ConfigHolder,
        value: String?,
        valueName: String,
        otherValue: String?,
        otherValueName: String,
    ) {
        // value is checked first, so when both strings are null the error names valueName.
        Intrinsics.checkNotNullParameter(value, valueName)
        Intrinsics.checkNotNullParameter(otherValue, otherValueName)
    }
}
