/*
 * Process-wide holder of one installed NavidadGraph2: setGraph stores it, and each property reads
 * through graph, which throws until setGraph has run.
 */
package navidad.runtime

import android.content.Context
import app.inventory.config.ConfigRepository
import config.scheduling.ConfigScheduler

/**
 * Runtime facade exposing components of the installed [NavidadGraph2].
 */
object NavidadRuntime {

  /**
   * Reading this before setGraph throws IllegalArgumentException.
   */
  val dataRepository: ConfigRepository
    get() = graph.dataRepository

  val adsConfig: ConfigScheduler
    get() = graph.adsConfig

  val appContext: Context
    get() = graph.applicationContext

  @Volatile
  private var initialized: Boolean = false
  @Volatile
  private var currentGraph: NavidadGraph2? = null

  fun setGraph(graph: NavidadGraph2) {
    currentGraph = graph
    // Written after the graph, so with both fields volatile, a reader that sees true also sees the
    // graph.
    initialized = true
  }

  fun isInitialized(): Boolean = initialized

  val graph: NavidadGraph2
    get() = requireNotNull(currentGraph) { "NavidadRuntime not initialized. Call O7AdsNavidad.init() first." }

}
