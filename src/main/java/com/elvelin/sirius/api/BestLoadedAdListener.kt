/*
 * Notified when the best loaded ad changes; the new value may be null.
 */
package com.elvelin.sirius.api

interface BestLoadedAdListener {
    fun onBestLoadedAdChanged(adInfo: AdInfo?)
}
