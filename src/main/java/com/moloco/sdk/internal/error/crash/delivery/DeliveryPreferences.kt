/*
 * Reads and writes a single boolean in private shared preferences. Both setDeliveryEnabled and
 * isDeliveryEnabled swallow any error.
 */
package com.moloco.sdk.internal.error.crash.delivery

import android.content.Context
import android.content.SharedPreferences

/**
 * Last-known crash report delivery switch, kept in shared preferences and read by the upload worker.
 */
internal object DeliveryPreferences {

    private const val PREFS_NAME = "moloco_crash_reporting"

    const val PREFS_KEY_ENABLED = "wm_delivery_enabled"

    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun setDeliveryEnabled(context: Context, enabled: Boolean) {
        runCatching {
            getPreferences(context).edit().putBoolean(PREFS_KEY_ENABLED, enabled).apply()
        }
    }

    /**
     * Returns null when the key was never written or reading fails. Because of this, getBoolean's
     * false default is never returned for an absent key.
     */
    fun isDeliveryEnabled(context: Context): Boolean? = runCatching {
        getPreferences(context).takeIf {
            it.contains(PREFS_KEY_ENABLED)
        }?.getBoolean(PREFS_KEY_ENABLED, false)
    }.getOrNull()
}
