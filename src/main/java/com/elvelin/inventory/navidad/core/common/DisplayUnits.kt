/*
 * Converts between pixels and dp with the system display density, truncating toward zero: 100 px
 * at density 2.625 gives 38 dp.
 */
package com.elvelin.inventory.navidad.core.common

import android.content.res.Resources

fun pxToDp(px: Int): Int {
    val density = Resources.getSystem().displayMetrics.density
    return (px / density).toInt()
}

fun dpToPx(dp: Int): Int {
    val density = Resources.getSystem().displayMetrics.density
    return (dp * density).toInt()
}
