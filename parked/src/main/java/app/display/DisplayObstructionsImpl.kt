/*
 * Tracks the display obstruction areas of one activity and publishes them as a safe-area StateFlow
 * and a detailed obstructions state. Window inset changes trigger a retrieval, as do display
 * change events on devices before P. Each retrieval runs on the default dispatcher under a mutex
 * and asks the provider for areas in the current orientation. It updates both states only when the
 * list of areas differs. After every retrieval, the display listener is started or stopped
 * depending on whether any areas remain.
 */
package app.display

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.view.View
import android.view.WindowInsets
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.repeatOnLifecycle
import app.logging2.Logs
import app.obstructions.CutoutObstructionsProvider
import app.privacy.model.DeviceInfo
import display.cutout.CutoutInsets
import display.cutout.displayListenerAsFlow
import display.cutout.isAtLeastP
import display.cutout.toCutoutInsets
import display.cutout.toSafeAreaInsets
import felis.support.ActivityLifecycles
import felis.support.getDisplay2
import felis.support.getRealSize
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import orientation.OrientationResolver
import orientation.ScreenOrientation
import java.util.concurrent.atomic.AtomicBoolean

internal class DisplayObstructionsImpl(
    private val activity: Activity,
    private val activityScope: CoroutineScope,
    private val defaultDispatcher: CoroutineDispatcher,
    private val androidApiObstructionsProvider: CutoutObstructionsProvider,
    private val obstructionsProvider: ObstructionsProvider
) : ObstructionSource, View.OnApplyWindowInsetsListener, Observer<DeviceInfo> {

    /**
     * This field is non-null while a display-event collection is running, and
     * registerDisplayListener uses it to avoid launching a second one.
     */
    private var registrationJob: Job? = null
    /**
     * This field and the next remember the last insets and orientation handled, so repeated
     * identical inset dispatches cause no retrieval.
     */
    private var lastInsets: CutoutInsets? = null
    private var lastOrientation: ScreenOrientation? = null

    private val mutex = Mutex()

    /**
     * This is null when the activity is not a LifecycleOwner, which switches registration to the
     * destroy-callback path below.
     */
    private val lifecycle = (activity as? LifecycleOwner)?.lifecycle

    private val isRetrieving = AtomicBoolean(false)

    init {
        // Without a lifecycle, repeatOnLifecycle cannot bound the collection, so the job is
        // cancelled when the activity is destroyed.
        if (lifecycle == null) {
            ActivityLifecycles.runOnDestroy(activity) {
                cancelRegistration()
            }
        }
    }

    private fun cancelRegistration() {
        registrationJob?.cancel()
        // Clearing the reference lets a later registerDisplayListener call launch a fresh
        // collection.
        registrationJob = null
    }

    // Re-reads the obstructions each time the display changes.
    private suspend fun collectDisplayEvents() {
        val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        displayManager.displayListenerAsFlow().collect {
            Logs.f(DisplayLogs, "Display changed")
            retrieveDisplayObstructions()
        }
    }

    private fun registerDisplayListener() {
        // On P and later, no display listener is registered, and refreshes come from
        // onApplyWindowInsets.
        if (isAtLeastP()) return

        val obstructions = orientationFlow.value

        // The listener runs only while obstructions exist: an empty list stops it, and a non-empty
        // list starts it if nothing is running.
        if (obstructions.obstructionAreas.isEmpty()) {
            registrationJob?.cancel()
            registrationJob = null
        } else if (registrationJob == null) {
            registrationJob = activityScope.launch {
                if (lifecycle != null) {
                    // Collection runs while the activity is at least STARTED, is cancelled on
                    // stop, and restarts on the next start.
                    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        collectDisplayEvents()
                    }
                } else {
                    collectDisplayEvents()
                }
            }
        }
    }

    /**
     * The safe area starts as all zeros until the first retrieval publishes real values.
     */
    private val obstructionsState = MutableStateFlow(ObstructionSource.SafeArea(0, 0, 0, 0))
    private val obstructionsFlow = obstructionsState.asStateFlow()

    /**
     * The detailed state starts with the zero safe area and an empty list, so a first retrieval
     * that also finds no areas changes neither flow.
     */
    private val orientationState = MutableStateFlow(
        ObstructionSource.DetailedObstructions(
            safeArea = obstructionsState.value,
            obstructionAreas = listOf()
        )
    )
    private val orientationFlow = orientationState.asStateFlow()

    private fun retrieveDisplayObstructions() {
        activityScope.launch(defaultDispatcher) {
            // The mutex queues overlapping retrievals, so comparing the current areas and writing
            // both states happens as one step.
            mutex.withLock {
                isRetrieving.set(true)

                val orientation = OrientationResolver.resolve(activity)
                // A null result from the provider is treated as an empty list.
                val obstructionAreas = obstructionsProvider.getObstructions(activity, orientation).orEmpty()

                if (orientationState.value.obstructionAreas != obstructionAreas) {
                    // The safe area is derived from the areas, the display's real size and the
                    // resolved orientation.
                    val safeArea = obstructionAreas.toSafeAreaInsets(activity.getDisplay2().getRealSize(), orientation)
                    val obstructions = ObstructionSource.DetailedObstructions(
                        safeArea = safeArea,
                        obstructionAreas = obstructionAreas
                    )
                    Logs.d(DisplayLogs, "Update obstructions: '$obstructions'")
                    // The safe area is written before the detailed state; observeSafeArea
                    // subscribers see only this first write.
                    obstructionsState.value = safeArea
                    orientationState.value = obstructions
                }

                // This runs after every retrieval, changed or not, so the listener follows the
                // current areas.
                registerDisplayListener()
            }
        }
    }

    override fun observeSafeArea(): StateFlow<ObstructionSource.SafeArea> {
        return obstructionsFlow
    }

    override fun onChanged(value: DeviceInfo?) {
        if (isRetrieving.get()) {
            value?.displayObstructions
            // This comparison never holds, so a config change does not trigger a refresh here
            if (null != null) {
                value?.displayObstructions
                Logs.f(DisplayLogs, "Refresh display obstructions because config has changed")
                retrieveDisplayObstructions()
            }
        }
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        // The Android-API provider receives every inset dispatch, even while the activity is below
        // STARTED.
        androidApiObstructionsProvider.setWindowInsets(insets)

        val cutoutInsets = insets.toCutoutInsets()
        val orientation = OrientationResolver.resolve(activity)

        val currentState = lifecycle?.currentState

        // While stopped, the last values are left untouched, so a rotation that happens then still
        // differs from them after the next start and triggers a retrieval.
        if (currentState != null && !currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return insets
        }

        // Both remembered values start null, so the first dispatch past the lifecycle check
        // normally retrieves.
        if (lastInsets != cutoutInsets || lastOrientation != orientation) {
            lastInsets = cutoutInsets
            lastOrientation = orientation

            Logs.f(DisplayLogs, "Apply window insets (orientation: '$orientation', insets: '$cutoutInsets')")

            retrieveDisplayObstructions()
        }

        // The insets are returned unchanged and are not consumed here.
        return insets
    }
}
