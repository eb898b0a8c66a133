/*
 * Contract for the graph installed into NavidadRuntime, exposing config, consent and Context, plus
 * init.
 */
package navidad.runtime

import android.content.Context
import app.inventory.config.ConfigRepository
import com.elvelin.inventory.navidad.O7AdsNavidad
import config.scheduling.ConfigScheduler
import consent.ConsentStore

interface NavidadGraph2 {

  val adsConfig: ConfigScheduler

  fun init(
    ads: O7AdsNavidad,
  )
  val consentStore: ConsentStore

  val dataRepository: ConfigRepository

  val applicationContext: Context

}
