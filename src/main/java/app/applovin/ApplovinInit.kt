package app.applovin

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.logging.collectionLogger
import app.logging.inventoryLogger
import timber.log.Timber
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import debug.DebugFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Applovin sdk is initialized.
 */
internal object ApplovinInit {

	/**
	 * State of applovin init.
	 * We are in "Initialized" state when sdk is ready to go.
	 */
	private sealed interface InitState {
		/**
		 * The state only moves forward, from NotInitialized to Initializing to Initialized, and
		 * nothing here ever resets it.
		 */
		data object NotInitialized : InitState
		data object Initializing : InitState
		data class Initialized(val sdk: AppLovinSdk) : InitState
	}

	/**
	 * With a SupervisorJob, one failed launch does not cancel the scope for later launches.
	 */
	private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

	/**
	 * Handler to run on a main UI thread.
	 */
	private val lazyMainHandler = lazy { createMainHandler() }

	/**
	 * Lock for sync. All further code in lock for no conflicts.
	 */
	private val lock = Any()

	/**
	 * Current init state.
	 * Because all sync further can be done by locking "lock", there is no need for Atomic.
	 * By default not initialized.
	 */
	private var state: InitState = InitState.NotInitialized

	/**
	 * All calls pending while incorrect state
	 */
	private val pendingCallbacks = mutableListOf<(AppLovinSdk) -> Unit>()

	/**
	 * Mark applovin as initialized.
	 */
	private fun markInitialized(sdk: AppLovinSdk) {
		// get all callbacks as a snapshot and clear the current queue.
		val callbacks = synchronized(lock) {
			// The state is set in the same locked section that drains the queue. A later
			// initialize call therefore runs directly and never adds to a list that was already
			// emptied.
			state = InitState.Initialized(sdk)

			pendingCallbacks.toList()
				.also {
					pendingCallbacks.clear()
				}
		}

		// perform all callbacks on a main thread
		callbacks.forEach {
			// The lock is released before dispatch, so no callback runs from this loop while the
			// lock is held.
			runOnMainThread(sdk, it)
		}
	}

	/**
	 * Main UI handler.
	 */
	private val mainHandler: Handler
		get() = lazyMainHandler.value

	/**
	 * Create handler for executing operation on a main thread.
	 */
	private fun createMainHandler(): Handler {
		// create a main thread handler
		return Handler(Looper.getMainLooper())
	}

	/**
	 * Run operation on a main thread.
	 * If current thread is UI thread, run inplace.
	 */
	private fun runOnMainThread(sdk: AppLovinSdk, callback: (AppLovinSdk) -> Unit) {
		// On the main thread the callback runs before this call returns. From initialize that is
		// still inside the lock.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callback(sdk)
		} else {
			mainHandler.post { callback(sdk) }
		}
	}

	/**
	 * Initialize applovin sdk.
	 * Call [success] callback in main thread when sdk is initialized.
	 * Any following calls of [initialize] when sdk is initialized will perform
	 * [success] callback directly as "runOnMainThread".
	 */
	fun initialize(
		context: Context,
		sdkKey: String,
		verboseDebugMode: Boolean,
		creativeDebuggerEnabled: Boolean,
		success: (AppLovinSdk) -> Unit,
	) {
		// Only the application context reaches the background coroutine, so a passed Activity is
		// not kept by it.
		val appContext = context.applicationContext
		synchronized(lock) {
			when (val s = state) {
				is InitState.Initialized -> {
					runOnMainThread(s.sdk, success)
					return
				}
				// Only the first caller starts init. The sdkKey and flags of queued callers are
				// ignored.
				InitState.Initializing -> {
					// enqueue callback to perform when ready
					pendingCallbacks.add(success)
					return
				}
				InitState.NotInitialized -> {
					// set current state
					state = InitState.Initializing
					// enqueue callback to perform when ready
					pendingCallbacks.add(success)
				}
			}
		}

		// This runs on Dispatchers.Default because the advertising ID lookup blocks and must not
		// run on the main thread.
		scope.launch {
			val sdk = AppLovinSdk.getInstance(appContext)
			sdk.settings.setVerboseLogging(verboseDebugMode || DebugFlags.verboseLogging)
			sdk.settings.isCreativeDebuggerEnabled = creativeDebuggerEnabled || DebugFlags.creativeDebugger

			// check if sdk already initialized
			if (sdk.isInitialized) {
				markInitialized(sdk)
				return@launch
			} else {
				// When the fetch fails the list is [null] rather than empty. When neither flag is
				// set, no GAID is requested.
				val adIds = if (creativeDebuggerEnabled || DebugFlags.debugMode) {
					val adId = fetchAdvertisingId(appContext).also {
						when (val cause = it.exceptionOrNull()) {
							null -> Timber.collectionLogger("applovin")
								.debug("Got GAID: ${it.getOrNull()}")
							else -> Timber.collectionLogger("applovin")
								.error(cause, "Could not get GAID")
						}
					}.getOrNull()
					listOf(adId)
				} else emptyList() // not collecting adid

				sdk.initialize(
					AppLovinSdkInitializationConfiguration
						.builder(sdkKey)
						.setMediationProvider("o7")
						.setTestDeviceAdvertisingIds(adIds)
						.build()
				) {
					// The completion thread is not fixed here, and markInitialized moves the
					// callbacks to the main thread.
					markInitialized(sdk)
				}
			}
		}
	}

	/**
	 * The result is a failure if the lookup throws or returns a null id. The call blocks.
	 */
	fun fetchAdvertisingId(context: Context): Result<String> {
		return runCatching {
			val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
			Timber.inventoryLogger("applovin")
				.debug("GAID=${info.id}, LAT=${info.isLimitAdTrackingEnabled}")
			checkNotNull(info.id) {
				"Info is here but id is null!"
			}
		}
	}
}
