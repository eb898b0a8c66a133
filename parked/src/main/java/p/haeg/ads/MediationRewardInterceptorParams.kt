/*
 * Bundles what a mediation reward interceptor needs, holding the ad and the optional reward
 * listener only weakly; clearRefs drops both references.
 */
package p.haeg.ads

import kotlinx.coroutines.CoroutineScope
import java.lang.ref.WeakReference

data class MediationRewardInterceptorParams<T>(
    val weakRefOfAd: WeakReference<Any>,
    val eventBus: EventBus,
    val coroutineScope: CoroutineScope,
    val config: RewardConfig,
    val weakRefOfRewardListener: WeakReference<T>?
) {
    fun clearRefs() {
        weakRefOfAd.clear()
        weakRefOfRewardListener?.clear()
    }
}
