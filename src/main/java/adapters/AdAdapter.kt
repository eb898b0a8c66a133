package adapters

import android.app.Activity
import android.content.Context
import ads.mediation.LegislationData
import privacy.PrivacyConfiguration

interface AdAdapter {
    /**
     * Nullable; AdState.Idle is the only state the sealed interface declares.
     */
    val adState: AdState?

    /**
     * Loads the ad.
     * @param onInit Callback invoked with adapter initialization state.
     * @param onPrivacy Callback invoked with the resolved privacy configuration.
     */
    fun load(
        context: Context,
        creativeApi: LegislationData,
        onInit: (InitState) -> Unit,
        onPrivacy: (PrivacyConfiguration) -> Unit
    )

    fun reset()

    /**
     * Suspends, so it must be called from a coroutine; outcomes reach the caller through callback.
     */
    suspend fun present(
        activity: Activity,
        callback: AdListener
    )
}
