/*
 * Keeps the most recent best-loaded ad info reported by the AdLoader and forwards each change to
 * the current listener on the main dispatcher within appScope. A listener set after info has
 * arrived gets the cached value replayed at once instead of waiting for the next change.
 */
package ads.util

import ad.selection.AdLoader
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BestLoadedAdListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineDispatcher

class BestLoadedAdRelay(
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    selectorController: AdLoader
) {

    /**
     * Volatile because the loader callback and the public getters and setters may run on different
     * threads.
     */
    @Volatile
    private var adInfo: AdInfo? = null

    @Volatile
    private var listener: BestLoadedAdListener? = null

    init {
        selectorController.setListener { info ->
            relayInfo(info)
        }
    }

    private fun relayInfo(info: AdInfo?) {
        // Cached before dispatch so a later setListener can replay it; a null info is forwarded
        // but never replayed.
        adInfo = info

        listener?.let { l ->
            dispatch(l, info)
        }
    }

    private fun dispatch(listener: BestLoadedAdListener, info: AdInfo?) {
        appScope.launch(mainDispatcher) {
            listener.onBestLoadedAdChanged(info)
        }
    }

    fun getAdInfo(): AdInfo? {
        return this.adInfo
    }

    fun getListener(): BestLoadedAdListener? {
        return this.listener
    }

    fun setListener(listener: BestLoadedAdListener?) {
        this.listener = listener

        val info = this.adInfo

        if (listener != null && info != null) {
            // immediate replay
            dispatch(listener, info)
        }
    }
}
