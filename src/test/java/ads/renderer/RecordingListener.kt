package ads.renderer

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import renderer.FullscreenRendererListener
import renderer.RendererError

/** Keeps the callbacks a renderer makes, by name and in order, for the rendering tests. */
class RecordingListener : RendererListener, FullscreenRendererListener {
    val events = mutableListOf<String>()

    override fun onLoaded() { events += "loaded" }
    override fun onLoadFailed(error: RendererError) { events += "loadFailed" }
    override fun onShown() { events += "shown" }
    override fun onShowFailed(error: RendererError) { events += "showFailed" }
    override fun onClosed() { events += "closed" }
    override fun onClicked() { events += "clicked" }
    override fun onCompleted() { events += "completed" }

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    fun waitFor(what: String, timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events=$events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
