/*
 * Receives lifecycle events; each implementation decides whether and how to send them.
 */
package lifecycle2

public interface LifecycleEventSink {
    public fun emit(event: LifecycleEvent)
}
