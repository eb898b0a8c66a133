/*
 * Turns doubles into decimal strings with a fixed maximum precision, rounding half down, with a
 * dot separator from Locale.ENGLISH.
 */
package com.elvelin.inventory.navidad.core.common

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object NumberFormatter {

    fun toPlainDecimalString(value: Double): String {
        // Rounds the exact binary value to six places, then drops trailing zeros, e.g. 3.0 gives 3
        // and 1e-7 gives 0.
        return BigDecimal(value)
            .setScale(6, RoundingMode.HALF_DOWN)
            .stripTrailingZeros()
            .toPlainString()
    }

    fun formatToFourDecimals(value: Double): String =
        if (value == 0.0) {
            "0.0"
        } else {
            val formatter = DecimalFormat("#.####", DecimalFormatSymbols(Locale.ENGLISH))
            formatter.roundingMode = RoundingMode.HALF_DOWN
            formatter.format(value)
        }

    /**
     * Same rules with ten fraction digits, e.g. 12.00001234 stays whole here but gives 12 with
     * four.
     */
    fun formatToTenDecimals(value: Double): String =
        if (value == 0.0) {
            "0.0"
        } else {
            val formatter = DecimalFormat("#.##########", DecimalFormatSymbols(Locale.ENGLISH))
            formatter.roundingMode = RoundingMode.HALF_DOWN
            formatter.format(value)
        }
}
