package navidad.runtime

/**
 * Internal holder for the application Navidad graph.
 */
object GraphHolder {
  /**
   * Volatile so a graph set on one thread is seen by others.
   */
  @Volatile
  private var graph: NavidadGraph? = null

  fun setGraph(graph: NavidadGraph) {
    this.graph = graph
  }

}
