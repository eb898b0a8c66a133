/*
 * Tracks which Activity is on screen and whether the app is in the foreground, and dispatches
 * events for these changes and for memory pressure. start tracks the current activity, registers
 * the activity callbacks, a process-level observer and a memory listener; with no activity it
 * resets starting so a later call can retry. Shared atomics hold the started-activity count and
 * the foreground flag. Background can be signalled by an activity stop, a process stop or a
 * UI_HIDDEN trim, and the flag makes only the first signal dispatch.
 */
package com.mibefen.sdk.engine.lifecycle

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import sdk.internal.core.AdEvent
import sdk.internal.core.AppScopes
import sdk.internal.core.ConfigCache
import sdk.internal.core.LifecycleHub
import sdk.internal.core.currentActivity
import ti.d
import ti.h1_2

object ForegroundActivityManager {

    /**
     * Held weakly so the app can still free the activity. It is replaced on every resume and on
     * trackActivity.
     */
    @Volatile
    private var currentActivityRef: WeakReference<Activity> = WeakReference(null)

    /**
     * Set by start and trackActivity; while true, start returns at once.
     */
    private val starting = AtomicBoolean(false)

    /**
     * Only the first trackActivity call that has an activity may mark the app foreground.
     */
    private val firstResume = AtomicBoolean(true)

    /**
     * Number of started, not yet stopped activities seen by the callbacks.
     */
    private val startedActivityCount = AtomicInteger(0)

    private val isInForeground = AtomicBoolean(false)

    private val lifecycleRegistered = AtomicBoolean(false)

    private val activityCallbacks = ActivityCallbacks()

    val isStarting: Boolean
        get() = starting.get()

    val isInForegroundState: Boolean
        get() = isInForeground.get()

    private fun dispatchBackgroundIfNeeded() {
        if (isInForeground.get()) {
            onAppBackground()
        }
    }

    private fun onAppBackground() {
        // Guard so that several background signals for one transition dispatch only one event.
        if (!isInForeground.get()) return
        isInForeground.set(false)

        LifecycleHub.onBackground()
        ConfigCache.eventDispatcher().dispatch(AdEvent.APP_ON_BACKGROUND, true)
    }

    /**
     * No guard here; callers check isInForeground first.
     */
    private fun onAppForeground() {
        isInForeground.set(true)
        LifecycleHub.onForeground()
        ConfigCache.eventDispatcher().dispatch(AdEvent.APP_ON_FOREGROUND, true)
    }

    /**
     * Calls start(false) so that a first read also sets up tracking; falls back to
     * currentActivity() when the weak ref is empty.
     */
    fun getCurrentActivity(): Activity? {
        start(false)
        return currentActivityRef.get() ?: currentActivity()
    }

    private fun reportLowMemory(level: String) {
        ConfigCache.eventDispatcher().dispatch(AdEvent.APP_LOW_MEMORY_WARNING, level)
    }

    private fun reportWillTerminate(reason: String) {
        ConfigCache.eventDispatcher().dispatch(AdEvent.APP_WILL_TERMINATE, reason)
    }

    // --- Process lifecycle via androidx.lifecycle ---
    private fun registerProcessLifecycleObserver(app: Application) {
        // getAndSet lets only one caller register the observer, even across repeated start runs.
        if (lifecycleRegistered.getAndSet(true)) return
        try {
            ProcessLifecycleOwner.get().lifecycle.c(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    super.onStart(owner)
                }

                override fun onStop(owner: LifecycleOwner) {
                    super.onStop(owner)
                    dispatchBackgroundIfNeeded()
                }
            })
        } catch (e: Exception) {
            // Do not allow lifecycle-registry failures to propagate into the publisher's code.
        }
    }

    /**
     * override only adds the LifecycleHub.onStart call; the rest runs the same either way.
     */
    fun start(override: Boolean) {
        if (starting.getAndSet(true)) return

        if (override) {
            LifecycleHub.onStart()
        }

        val activity = currentActivity()

        activity?.let {
            trackActivity(it)

            // The process observer is registered inside this scope call, while the component
            // callbacks below are registered directly.
            AppScopes.appScope.scope().d(h1_2.c()) {
                val application = activity.application
                registerProcessLifecycleObserver(application)
            }

            val application = activity.application
            registerComponentCallbacks(application)
        } ?: starting.set(false)
    }

    fun trackActivity(activity: Activity?) {
        // Unregistering first keeps one registration when trackActivity runs again on the same
        // application.
        activity?.application?.unregisterActivityLifecycleCallbacks(activityCallbacks)
        activity?.application?.registerActivityLifecycleCallbacks(activityCallbacks)
        activity?.let {
            currentActivityRef = WeakReference(it)
            starting.set(true)
            // Example: the first tracked activity, with the app not in foreground, sets the count
            // to 1. Its later onActivityStopped then drops the count 1 -> 0 and sends background.
            if (firstResume.getAndSet(false)) {
                if (!isInForeground.get()) {
                    startedActivityCount.set(1)
                    onAppForeground()
                }
            }
        }
    }

    private fun registerComponentCallbacks(application: Application) {
        try {
            application.registerComponentCallbacks(MemoryTrimListener())
        } catch (e: Exception) {
            // Silently ignore if callbacks cannot be registered.
        }
    }

    fun isMonitoredActivity(activity: Activity?, adNetworkClassNameList: List<String>?): Boolean {
        activity ?: return false
        // Needs an exact match of the runtime class name; a null list gives false.
        return adNetworkClassNameList?.contains(activity::class.java.name) ?: false
    }

    private class ActivityCallbacks : Application.ActivityLifecycleCallbacks {

        private fun clearActivityRef(activity: Activity) {
            // Identity check, so a late stop or destroy of an older activity leaves the newer
            // resumed one in place.
            if (currentActivityRef.get() === activity) {
                currentActivityRef.clear()
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
            // Example: count 0 -> 1 sends foreground; a second activity, 1 -> 2, sends nothing.
            if (startedActivityCount.getAndIncrement() == 0 && !isInForeground.get()) {
                // started from background => app is now in foreground
                onAppForeground()
            }
        }

        override fun onActivityResumed(activity: Activity) {
            currentActivityRef.clear()
            currentActivityRef = WeakReference(activity)
            // The dispatched value is the WeakReference, not the activity.
            ConfigCache.eventDispatcher().dispatch(AdEvent.APP_ON_FOREGROUND_ACTIVITY_CHANGED, currentActivityRef)
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
            val previous = startedActivityCount.get()
            // Floors at zero, so a stop with no counted start cannot drive the count negative.
            val count = if (previous > 0) startedActivityCount.decrementAndGet() else previous
            ConfigCache.eventDispatcher().dispatch(AdEvent.APP_ON_FOREGROUND_ACTIVITY_STOPPED, WeakReference(activity))
            // If no activities are visible now, we are in background unless user is just rotating screens
            if (count == 0 && !activity.isChangingConfigurations) {
                onAppBackground()
            }
            clearActivityRef(activity)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {
            clearActivityRef(activity)
        }
    }

    @Suppress("DEPRECATION")
    private class MemoryTrimListener : ComponentCallbacks2 {
        override fun onLowMemory() {
            reportWillTerminate(reason = "LOW_MEMORY")
        }

        override fun onTrimMemory(level: Int) {
            // COMPLETE and RUNNING_CRITICAL report termination, MODERATE and BACKGROUND report low
            // memory, and UI_HIDDEN counts as going to background.
            when (level) {
                TRIM_MEMORY_COMPLETE -> reportWillTerminate(reason = "MEMORY_COMPLETE")
                TRIM_MEMORY_MODERATE -> reportLowMemory(level = "MODERATE")
                TRIM_MEMORY_RUNNING_CRITICAL -> reportWillTerminate(reason = "MEMORY_CRITICAL")
                TRIM_MEMORY_UI_HIDDEN -> onAppBackground()
                TRIM_MEMORY_BACKGROUND -> reportLowMemory(level = "BACKGROUND")
                // Other levels are ignored
            }
        }

        override fun onConfigurationChanged(newConfig: Configuration) {}
    }

}
