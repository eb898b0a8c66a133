package com.elvelin.sirius.api

/** How the price value was obtained. */
enum class ValuationMethod {
  /**
   * Ordinals follow declaration order, so adding values at the end keeps existing ordinals.
   */
  ESTIMATED,
  PROVIDED,
  PRECISE,
  UNKNOWN
}
