/*
 * Exposes the services of a stored RuntimeGraph after init; each accessor goes through getGraph,
 * which throws IllegalArgumentException until a graph has been stored.
 */
package runtime.graph

import android.content.Context
import androidx.annotation.RestrictTo
import app.config.ConfigService
import app.config.work.ConfigScheduler

// Process-wide holder for the runtime graph once it has been initialized.
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object NavidadRuntime {
    @Volatile
    private var initialized: Boolean = false

    @Volatile
    private var graph: RuntimeGraph? = null

    fun init(graph: RuntimeGraph) {
        this.graph = graph
        // The graph is written before the volatile flag, so a thread that reads initialized as
        // true also sees the graph.
        this.initialized = true
    }

    fun isInitialized(): Boolean = initialized

    fun getGraph(): RuntimeGraph = requireNotNull(graph) {
        "NavidadRuntime not initialized. Call O7AdsNavidad.init() first."
    }

    val mediation: ConfigService
        get() = getGraph().mediation

    val adEngine: ConfigScheduler
        get() = getGraph().adEngine

    val context: Context
        get() = getGraph().applicationContext
}
