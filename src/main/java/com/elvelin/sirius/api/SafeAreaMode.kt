package com.elvelin.sirius.api

sealed class SafeAreaMode {
  /** Sirius won't try to manage safe area sanity. */
  object None : SafeAreaMode() {
    /**
     * A plain object would print its class name and hash. These overrides print bare names, like
     * Manual's generated toString.
     */
    override fun toString(): String = "None"
  }

  /**
   * Sirius tries to get the user device screen pixels available to the app and use it as max
   * space for all ad units.
   */
  object Auto : SafeAreaMode() {
    override fun toString(): String = "Auto"
  }

  /**
   * Sirius uses the offsets informed manually by the publisher, with an optional app window size.
   */
  data class Manual(val insets: SafeAreaInsets, val window: WindowSize? = null) : SafeAreaMode()
}
