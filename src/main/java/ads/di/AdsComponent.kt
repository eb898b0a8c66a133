/*
 * The three AdsGraph overrides forward on every use rather than storing values: adsConfig returns
 * whatever configScheduler returns, dataRepository returns configRepository, and init(ads) runs
 * inject(ads). SdkFactory is a fun interface whose create narrows the return type to AdsComponent.
 */
package ads.di

import android.content.Context
import app.inventory.config.ConfigRepository
import com.elvelin.inventory.navidad.O7AdsNavidad
import config.scheduling.ConfigScheduler

/**
 * The graph DaggerAdsComponent builds: AdsGraph's members, served by the component's own.
 */
interface AdsComponent : AdsGraph {
    val configScheduler: ConfigScheduler
    val configRepository: ConfigRepository

    fun inject(sdk: O7AdsNavidad)

    override val adsConfig: ConfigScheduler get() = configScheduler
    override val dataRepository: ConfigRepository get() = configRepository
    override fun init(ads: O7AdsNavidad) = inject(ads)

    fun interface SdkFactory : AdsGraph.SdkFactory {
        override fun create(context: Context, o7AdsNavidad: O7AdsNavidad): AdsComponent
    }
}
