/*
 * Keeps one process-wide SdkGraph reference, replaced by each setGraph call and volatile so other
 * threads see the latest write.
 */
package runtime.graph

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object GraphHolder {
    @Volatile
    private var graph: SdkGraph? = null

    fun setGraph(graph: SdkGraph) {
        this.graph = graph
    }
}
