/*
 * Tracks the single image request bound to one view: targetFor hands out a disposable, reusing the
 * previous one only when called on the main thread right after a reattach, while the attach
 * callbacks restart or dispose the current delegate. The synchronized methods share the job and
 * target fields, and dispose clears the delegate through a coroutine on the main dispatcher.
 */
package app.viewrequest

import android.view.View
import coil.util.isMainThread
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ViewTargetRequestManager(
    private val view: View,
) : View.OnAttachStateChangeListener {

    private var job: Job? = null
    private var target: ViewTargetDisposable? = null
    private var listener: ViewTargetRequestDelegate? = null

    private var attached = false

    @Synchronized
    fun dispose() {
        job?.cancel()
        job = GlobalScope.launch(Dispatchers.Main.immediate) {
            // Dispose the current request on the main thread.
            setListener(null)
        }
        target = null
    }

    @Synchronized
    fun targetFor(job: Deferred<ImageResult>): ViewTargetDisposable {
        // Try to re-use the previous target if possible.
        val target = target

        // Reuse happens once per attach: the flag is cleared here, so a second call before the
        // next attach builds a new target.
        if (target != null && isMainThread() && attached) {
            attached = false
            target.job = job
            return target
        }

        // Cancel and unset the pending job.
        this.job?.cancel()
        this.job = null

        // Create a new target.
        return ViewTargetDisposable(view, job).also { this.target = it }
    }

    fun setListener(listener: ViewTargetRequestDelegate?) {
        this.listener?.dispose()
        this.listener = listener
    }

    override fun onViewAttachedToWindow(view: View) {
        val listener = listener ?: return
        attached = true
        listener.restart()
    }

    override fun onViewDetachedFromWindow(view: View) {
        listener?.dispose()
    }
}
