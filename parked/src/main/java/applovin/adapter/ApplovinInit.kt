/*
 * Starts the AppLovin SDK once per process and delivers the ready SDK to each caller on the main
 * thread. initialize moves a state machine from NotInitialized through Initializing to Initialized
 * under a lock; callers arriving during initialization are queued in pendingCallbacks, later
 * callers are served at once. The first caller launches a coroutine that configures the SDK,
 * optionally fetches the advertising id on the IO dispatcher, and calls notifyInitialized on
 * completion, which flushes the queue.
 */
package applovin.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.logging.componentLogger
import app.logging.itemLogger
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.LogTags
import sdk.debug.DebugFlags

object ApplovinInit {

  /**
   * Main dispatcher with a SupervisorJob, so the init coroutine starts on the main thread and a
   * failing child does not cancel the scope.
   */
  private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  private val mainHandler: Handler by lazy {
    Handler(Looper.getMainLooper())
  }
  private val lock = Any()

  private sealed interface InitState {
    data object NotInitialized : InitState
    data object Initializing : InitState
    data class Initialized(val sdk: AppLovinSdk) : InitState
  }

  private var state: InitState = InitState.NotInitialized
  private val pendingCallbacks = mutableListOf<(AppLovinSdk) -> Unit>()

  fun initialize(
    context: Context,
    sdkKey: String,
    verbose: Boolean,
    collectAdvertisingId: Boolean,
    success: (AppLovinSdk) -> Unit
  ) {
    val appContext = context.applicationContext

    // State check and queue update happen in one lock, so two racing callers cannot both launch
    // initialization; only the caller that finds NotInitialized falls through to scope.launch.
    synchronized(lock) {
      when (val currentState = state) {
        // if the sdk is initialized, invoke the callback
        is InitState.Initialized -> {
          runOnMain(currentState.sdk, success)
          return
        }

        // if the sdk is currently initializing, add the callback to the pending callback to be invoked later
        is InitState.Initializing -> {
          pendingCallbacks += success
          return
        }

        // if the sdk is not initialized, mark the state initializing and add the callback to the pending callback
        is InitState.NotInitialized -> {
          state = InitState.Initializing
          pendingCallbacks += success
        }
      }
    }
    // initialize sdk in the @scope
    scope.launch {
      val sdk = AppLovinSdk.getInstance(appContext).apply {
        settings.setVerboseLogging(verbose || DebugFlags.isTestMode)
        settings.setCreativeDebuggerEnabled(DebugFlags.creativeDebugger)
      }
      // If the shared instance was already initialized elsewhere, the queued callbacks are flushed
      // without a second initialize call.
      if (sdk.isInitialized) {
        notifyInitialized(sdk)
        return@launch
      }
      // With either flag set, the advertising id is looked up off the main thread and passed as a
      // test device id; a failed lookup yields a list holding one null.
      val idList = if (collectAdvertisingId || DebugFlags.isVerboseLogging) {
        withContext(Dispatchers.IO) { fetchAdvertisingId(appContext) }.let { result ->
          result.onSuccess { id ->
            componentLogger(LogTags.root, "applovin").debug(
              "Got GAID: %s",
              id
            )
          }.onFailure { throwable ->
            componentLogger(LogTags.root, "applovin").error(throwable, "Could not get GAID")
          }
          // id will be null if failed
          listOf(result.getOrNull())
        }
      } else {
        emptyList()
      }
      val initConfig = AppLovinSdkInitializationConfiguration
        .builder(sdkKey)
        .setMediationProvider("elvelin")
        .setTestDeviceAdvertisingIds(idList)
        .build()

      sdk.initialize(initConfig) { notifyInitialized(sdk) }
    }
  }

  private fun notifyInitialized(sdk: AppLovinSdk) {
    // The queue is copied and cleared under the lock, then run outside it, so a callback that
    // calls initialize again sees Initialized and runs directly instead of joining a list being
    // iterated.
    val pending = synchronized(lock) {
      state = InitState.Initialized(sdk)
      pendingCallbacks.toList().also { pendingCallbacks.clear() }
    }

    pending.forEach { cb -> runOnMain(sdk, cb) }
  }

  private fun runOnMain(sdk: AppLovinSdk, callback: (AppLovinSdk) -> Unit) {
    // On the main thread the callback runs synchronously; from any other thread it is posted to
    // the main looper.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      callback(sdk)
    } else {
      mainHandler.post { callback(sdk) }
    }
  }


  fun fetchAdvertisingId(context: Context): Result<String> = runCatching {
    val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
    itemLogger(LogTags.root, "applovin").debug(
      "GAID=%s, LAT=%s",
      info.id,
      info.isLimitAdTrackingEnabled
    )
    // checkNotNull throws inside runCatching, so a null id becomes a failed Result rather than an
    // escaping exception.
    checkNotNull(info.id) {
      "Info is here but id is null!"
    }
  }


}
