/*
 * Turns doubles into strings rounded half-down to six, four or ten fractional digits, always with
 * a dot as the decimal separator.
 */
package com.elvelin.inventory.navidad.core.common

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale.ENGLISH

@RestrictTo(LIBRARY_GROUP)
object DecimalFormatUtils {
    fun formatSixDecimals(value: Double): String {
        // BigDecimal(value) keeps the double's exact binary value. stripTrailingZeros turns
        // 1.500000 into 1.5, and toPlainString keeps the result out of exponent notation.
        return BigDecimal(value)
            .setScale(6, RoundingMode.HALF_DOWN)
            .stripTrailingZeros()
            .toPlainString()
    }

    fun formatFourDecimals(value: Double): String {
        // Zero is special-cased, because the pattern would otherwise print it as "0".
        return if (value == 0.0) {
            "0.0"
        } else {
            // The ENGLISH symbols keep the separator a dot on every device locale. The optional
            // digits drop trailing zeros, so 2.50 prints as 2.5.
            DecimalFormat("#.####", DecimalFormatSymbols(ENGLISH)).apply {
                roundingMode = RoundingMode.HALF_DOWN
            }.format(value)
        }
    }

    fun formatTenDecimals(value: Double): String {
        return if (value == 0.0) {
            "0.0"
        } else {
            DecimalFormat("#.##########", DecimalFormatSymbols(ENGLISH)).apply {
                roundingMode = RoundingMode.HALF_DOWN
            }.format(value)
        }
    }
}
