/*
 * Four edge offsets that SafeAreaMode.Manual carries as publisher-set safe-area insets.
 */
package com.elvelin.sirius.api

data class SafeAreaInsets(
  val left: Int,
  val top: Int,
  val right: Int,
  val bottom: Int,
)
