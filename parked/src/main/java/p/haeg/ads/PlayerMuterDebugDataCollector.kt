/*
 * Collects debug data about an ad's video player and reports it. Handlers registered on the event
 * bus record the ad params, the block state, and whether player data and a duration have arrived.
 * When a monitored activity is about to be force-closed while either player signal is still
 * missing, the activity's view tree is dumped to JSON on the UI thread and passed to performAction
 * from a coroutine. prepareAction reports its context together with the saved params, or calls
 * finish instead when the ad is marked blocked. All handlers share this state under the instance
 * lock.
 */
package p.haeg.ads

import android.app.Activity
import android.content.res.Resources
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.VideoView
import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class PlayerMuterDebugDataCollector(
    private val coroutineScope: CoroutineScope,
    private var eventBus: EventBus?,
    private val classNameList: List<String>,
    private var playerMuter: MediaPlayerSetup?,
    private var adFormat: AdFormat
) : BaseAdAction() {

    /**
     * Holds the latest params from ON_PARAMS_READY and is cleared on releaseResources. Nothing is
     * reported while it is null.
     */
    private var params: Params? = null
    /**
     * Both flags start false, and the view dump in beforeAdForceClose runs only while at least one
     * of them is still false.
     */
    private var hasPlayerData = false
    private var durationReady = false
    /**
     * Set from the most recent non-null reasons array. While it is true, logAction calls finish()
     * instead of reporting.
     */
    private val blocked = AtomicBoolean(false)

    override fun fillEventsData() {
        eventsData.add(EventData(EventType.ON_PARAMS_READY, this::onParamsReady))
        eventsData.add(EventData(EventType.ON_AD_BLOCKED, this::onAdBlocked))
        // For an ExtraDataHolder player muter only params and block events are subscribed. The two
        // player flags then stay false and beforeAdForceClose is never registered.
        if (playerMuter !is ExtraDataHolder) {
            eventsData.add(EventData(EventType.ON_AD_PLAYER_DATA_READY, this::onPlayerDataReady))
            eventsData.add(EventData(EventType.ON_PLAYER_DURATION_READY, this::onPlayerDurationReady))
            eventsData.add(EventData(EventType.BEFORE_AD_FORCE_CLOSED_TIME_LIMIT, this::beforeAdForceClose))
        }
    }

    @Synchronized
    fun onAdBlocked(reasons: Array<AdBlockReason>?) {
        reasons?.let {
            // blocked is the inverse of isAllowed, so a later allowed result clears an earlier
            // block. Null reasons leave it unchanged.
            blocked.set(!HybridWaterfallState.isAllowed(it))
        }
    }

    @Synchronized
    private fun onParamsReady(adData: Params?) {
        params = adData
    }

    @Synchronized
    private fun onPlayerDurationReady(duration: Long?) {
        // The duration value itself is ignored: any call, even with null, marks it ready.
        durationReady = true
    }

    @Synchronized
    override fun stop() {
        releaseResources()
    }

    /**
     * The callback is ignored and only the context is used.
     */
    override fun <T> prepareAction(context: Any?, onDoneCallback: ((T) -> Unit)?) {
        logAction(context)
    }

    @Synchronized
    override fun releaseResources() {
        // finish() runs before params are cleared, both under the instance lock.
        finish()
        clearParams()
    }

    override fun create(onDoneCallback: () -> Unit): BaseAdAction? {
        return null
    }

    @Synchronized
    private fun logAction(context: Any?) {
        // The blocked check comes before the null-context check, so a blocked ad is finished even
        // when the context is null.
        if (blocked.get()) {
            finish()
            return
        }
        context ?: return
        // Reports only after params have arrived, sending the context as its toString() text.
        params?.let { nnParams ->
            AdErrorReporter.report(ReportReason.DEBUG, context.toString(), nnParams)
        }
    }

    @Synchronized
    private fun beforeAdForceClose(value: Activity?) {
        // Example: for an activity in classNameList with player data received but no duration yet,
        // the dump runs. Once both have been received, nothing happens.
        if (
            value != null &&
            ForegroundActivityManager.isMonitoredActivity(
                value,
                classNameList
            ) && (!hasPlayerData || !durationReady)
        ) {
            safeCall {
                // Views must be read on the UI thread, so the tree is built there. Only
                // performAction moves to a coroutine, on ScopeProvider's scope rather than the
                // constructor's coroutineScope.
                value.runOnUiThread {
                    val tree = value.buildViewTreeJson()
                    ScopeProvider.scope().launch {
                        performAction(tree)
                    }

                }
            }
        }
    }

    @Synchronized
    private fun onPlayerDataReady(patchParams: Any?) {
        // A later null payload resets the flag to false.
        hasPlayerData = patchParams != null
    }

    @Synchronized
    private fun clearParams() {
        params = null
    }


    /**
     * Dumps the activity's view hierarchy as JSON, marking views that look like video players.
     */
    @Synchronized
    fun Activity.buildViewTreeJson(maxDepth: Int = 25): String {
        // Each node becomes an object keyed by the view's fully qualified class name. It holds the
        // id, level, optional playerType, screen position, size, visibility, alpha and isShown.
        // actualDepth is shared across the whole recursion to record the deepest level visited.
        fun View.buildViewNode(maxDepth: Int, currentDepth: Int, actualDepth: Ref.IntRef): JSONObject {
            if (currentDepth > actualDepth.element) {
                actualDepth.element = currentDepth
            }
            val fullClassName = this.javaClass.name

            // A view without an id gives "no_id", and an id the resources can't name gives
            // "id_not_found" instead of throwing.
            val viewId = try {
                if (this.id != View.NO_ID && this.resources != null) {
                    this.resources.getResourceEntryName(this.id)
                } else {
                    "no_id"
                }
            } catch (e: Resources.NotFoundException) {
                "id_not_found"
            }

            // The first matching branch wins. Framework types are checked first, then known player
            // classes looked up by name, then prefix and case-insensitive substring checks on the
            // class name. For example, a class named com.example.MyPlayerView that matches none of
            // the earlier checks is labelled as a fuzzy PlayerView match.
            val playerType = when {
                this is TextureView -> "PLAYER ENGINE: TextureView"
                this is SurfaceView -> "PLAYER ENGINE: SurfaceView"
                this is VideoView -> "NATIVE: VideoView"
                this is WebView -> "WEBVIEW"
                this.isInstanceOfClass("androidx.media3.ui.PlayerView") -> "MEDIA3: PlayerView"
                this.isInstanceOfClass("androidx.media3.ui.PlayerControlView") -> "MEDIA3: ControlView"
                this.isInstanceOfClass("com.google.android.exoplayer2.ui.PlayerView") -> "EXOPLAYER2: PlayerView"
                this.isInstanceOfClass("com.google.android.exoplayer2.ui.StyledPlayerView") -> "EXOPLAYER2: StyledPlayerView"
                this.isInstanceOfClass("com.google.android.exoplayer2.ui.SimpleExoPlayerView") -> "EXOPLAYER2: Legacy PlayerView"
                fullClassName.startsWith("org.videolan.libvlc") -> "VLC_ANDROID: Core Layout"
                fullClassName.startsWith("com.google.android.youtube.player") -> "YOUTUBE_SDK: PlayerView"
                fullClassName.contains("PlayerView", ignoreCase = true) -> "FUZZY MATCH: Potential Custom PlayerView"
                fullClassName.contains("VideoView", ignoreCase = true) -> "FUZZY MATCH: Potential Custom VideoView"
                fullClassName.contains("VideoContainer", ignoreCase = true) -> "FUZZY MATCH: Video Layout Frame"
                else -> null
            }
            // getLocationOnScreen fills index 0 with the absolute x and index 1 with the absolute
            // y.
            val location = IntArray(2)
            this.getLocationOnScreen(location)

            val visibilityText = when (this.visibility) {
                View.VISIBLE -> "VISIBLE"
                View.INVISIBLE -> "INVISIBLE"
                View.GONE -> "GONE"
                else -> "UNKNOWN"
            }

            val nodeJson = JSONObject().apply {
                put("id", viewId)
                put("level", currentDepth)

                if (playerType != null) {
                    put("playerType", playerType)
                }

                put("x", location[0]) // Absolute X on screen
                put("y", location[1]) // Absolute Y on screen
                put("width", this@buildViewNode.width)
                put("height", this@buildViewNode.height)
                put("visibility", visibilityText)
                //include alpha and isShown
                put("alpha", this@buildViewNode.alpha)
                put("isShown", this@buildViewNode.isShown)
            }

            // Children are added only below maxDepth. With the default of 25, nodes at level 25
            // are written without children, so actualMaxDepthReached never exceeds the limit.
            if (currentDepth < maxDepth && this is ViewGroup && this.childCount > 0) {
                val childrenArray = JSONArray()
                for (i in 0 until this.childCount) {
                    childrenArray.put(
                        this.getChildAt(i)
                            .buildViewNode(maxDepth, currentDepth + 1, actualDepth)
                    )
                }
                nodeJson.put("children", childrenArray)
            }
            return JSONObject().apply {
                put(fullClassName, nodeJson)
            }
        }

        // The window's root view is the level 0 node.
        val decorView = this.window.decorView.rootView
        val actualDepth = Ref.IntRef()
        val tree = decorView.buildViewNode(maxDepth, 0, actualDepth)
        val rootObject = JSONObject().apply {
            put("metadata", JSONObject().apply {
                put("maxDepthLimit", maxDepth)
                put("actualMaxDepthReached", actualDepth.element)
            })
            put("tree", tree)
        }

        // Serialized with two spaces of indent per level.
        return rootObject.toString(2)
    }

    /**
     * Class.forName resolves the player class only if that library is present in the app. If it is
     * not, the view can't be an instance of it and the check returns false.
     */
    fun View.isInstanceOfClass(targetClassName: String): Boolean {
        return try {
            val targetClass = Class.forName(targetClassName)
            targetClass.isInstance(this)
        } catch (e: ClassNotFoundException) {
            false
        }
    }

}
