/*
 * Pixel width and height of the app window, optionally given with SafeAreaMode.Manual.
 */
package com.elvelin.sirius.api

data class WindowSize(
  val widthPx: Int,
  val heightPx: Int,
)
