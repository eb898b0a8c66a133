/*
 * Marks the start and the end of named timing spans.
 */
package performance

public interface PerformanceTracker {
    public fun endSpan(span: String, durationMs: Long)

    public fun startSpan(span: String)
}
