/*
 * Reads and writes the window's display cutout mode. A missing window reads as null, and a null
 * mode changes nothing.
 */
package com.elvelin.inventory.navidad.core.common

import android.app.Activity

fun Activity.getDisplayCutoutMode(): Int? =
    window?.attributes?.layoutInDisplayCutoutMode


fun Activity.setDisplayCutoutMode(mode: Int?) {
    window?.also {
        if (mode != null) {
            it.attributes = it.attributes?.apply {
                layoutInDisplayCutoutMode = mode
            }
        }
    }
}
