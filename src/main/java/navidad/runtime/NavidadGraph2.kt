package navidad.runtime

import android.content.Context
import app.inventory.config.ConfigRepository
import config.scheduling.ConfigScheduler
import consent.ConsentStore

/**
 * Components that NavidadRuntime reads once the graph is installed with setGraph.
 */
interface NavidadGraph2 {

  val adsConfig: ConfigScheduler

  val consentStore: ConsentStore

  val dataRepository: ConfigRepository

  val applicationContext: Context

}
