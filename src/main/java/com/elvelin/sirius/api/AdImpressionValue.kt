/*
 * Holds an impression's value as an exact decimal, with its method and optional currency.
 */
package com.elvelin.sirius.api

import java.math.BigDecimal

data class AdImpressionValue(
    val valuationMethod: ValuationMethod,
    val value: BigDecimal,
    val currency: String?
)
