package com.elvelin.inventory.navidad.core.common

import android.content.res.Resources

/**
 * Converts this dp value to pixels using the system display density.
 */
val Int.px: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
