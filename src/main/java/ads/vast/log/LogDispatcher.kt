/*
 * Forwards log calls at five Android log levels to every registered error callback, passing the
 * level constant, the tag as the category, and the message.
 */
package ads.vast.log

import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet
import renderer.RendererErrorCallback

/**
 * Fans out renderer log metadata to registered [RendererErrorCallback] instances.
 */
object LogDispatcher {
    /**
     * A copy-on-write set lets the loop in dispatch run over a snapshot, so listeners can change
     * concurrently without breaking iteration, and each callback instance is held only once.
     */
    private val listeners = CopyOnWriteArraySet<RendererErrorCallback>()

    fun verbose(tag: String, message: String, throwable: Throwable?) {
        dispatch(Log.VERBOSE, tag, message, throwable)
    }

    fun debug(tag: String, message: String, throwable: Throwable?) {
        dispatch(Log.DEBUG, tag, message, throwable)
    }

    fun info(tag: String, message: String, throwable: Throwable?) {
        dispatch(Log.INFO, tag, message, throwable)
    }

    fun warn(tag: String, message: String, throwable: Throwable?) {
        dispatch(Log.WARN, tag, message, throwable)
    }

    fun error(tag: String, message: String, throwable: Throwable?) {
        dispatch(Log.ERROR, tag, message, throwable)
    }

    fun hasListeners(): Boolean = !listeners.isEmpty()

    private fun dispatch(level: Int, category: String, message: String, throwable: Throwable?) {
        for (listener in listeners) {
            // Each call is wrapped so that an exception from one callback is swallowed and the
            // remaining listeners still receive the message.
            runCatching { listener.onError(level, category, message) }
        }
    }
}
