package app.omid.verification

import android.content.Context
import android.view.View
import ads.vast.config.VastMediaConfig
import ads.vast.log.Logger2
import app.cylalix.OmSettings
import com.iab.omid.library.aurion11.Omid
import com.iab.omid.library.aurion11.adsession.AdEvents
import com.iab.omid.library.aurion11.adsession.AdSession
import com.iab.omid.library.aurion11.adsession.AdSessionConfiguration
import com.iab.omid.library.aurion11.adsession.AdSessionContext
import com.iab.omid.library.aurion11.adsession.CreativeType
import com.iab.omid.library.aurion11.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.aurion11.adsession.ImpressionType
import com.iab.omid.library.aurion11.adsession.Owner
import com.iab.omid.library.aurion11.adsession.Partner
import com.iab.omid.library.aurion11.adsession.VerificationScriptResource
import com.iab.omid.library.aurion11.adsession.media.InteractionType
import com.iab.omid.library.aurion11.adsession.media.MediaEvents
import com.iab.omid.library.aurion11.adsession.media.Position
import com.iab.omid.library.aurion11.adsession.media.VastProperties
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Class to prepare the ad session and send events to Open Measurement.
 * Init and start ad session:
 * - activate [Omid] with [initController] when enabled in [OmSettings]
 * - [initMediaAdSession]
 * - update main ad view [updateMainAdView]
 * - start ad with [startMediaAdEvent]
 */
class OmController(
    private val omSettings: OmSettings,
    private val scope: CoroutineScope
) {
    private var sdkKey: String? = null
    private var adSession: AdSession? = null
    private var adEvents: AdEvents? = null
    private var mediaEvents: MediaEvents? = null
    /**
     * Guards the impression so it is sent at most once per controller, however often
     * startMediaAdEvent is called; nothing in this class resets it, and finish leaves it set.
     */
    private var eventsStarted: AtomicBoolean = AtomicBoolean(false)

    /**
     * Partner created from the OM settings.
     */
    private val partner: Partner by lazy {
        // Built on first use from the partner name and SDK version in the settings, then reused
        // for every session this controller creates.
        Partner.createPartner(omSettings.omPartnerName, omSettings.sdkVersionName)
    }

    /**
     * Loads the script content and activates the OM SDK, if OM is enabled.
     * @param context Current context.
     */
    fun initController(context: Context) {
        if (omSettings.isOmRequired) {
            // The script is loaded off the main thread, and only then is the SDK activated on
            // Main. Until this job finishes, sdkKey stays null and Omid may still be inactive.
            scope.launch(Dispatchers.IO) {
                sdkKey = OmScriptLoader.loadScript(context)
                activateOmSdk(context)
            }
        }
    }

    /**
     * Activates the OpenMeasurement SDK if it is not active yet.
     * @param context Current context.
     */
    private suspend fun activateOmSdk(
        context: Context
    ) = withContext(Dispatchers.Main) {
        // Makes repeated initController calls harmless: activation runs only once per process.
        if (Omid.isActive()) return@withContext
        logInfo("Activate OM SDK.")
        Omid.activate(context)
    }

    //region MediaEvents
    /**
     * Send media start event.
     * @param mediaEvents Instance of retrieved media events.
     * @param duration Video duration.
     * @param volume Current volume level (0 - 1f).
     */
    private suspend fun recordMediaStart(mediaEvents: MediaEvents, duration: Float, volume: Float) =
        withContext(Dispatchers.Main) {
            // OM SDK calls are switched to the main thread, as the SDK requires. Every record*
            // helper follows the same pattern.
            mediaEvents.start(duration, volume)
        }

    /**
     * Send start ad event.
     * @param duration Video duration.
     * @param volume Current volume level (0 - 1f).
     */
    fun startMediaAdEvent(duration: Float, volume: Float) {
        // Each event is sent only if its events object exists; calls made before the session is
        // set up or after finish are dropped silently.
        adEvents?.let { events ->
            scope.launch { if (!eventsStarted.getAndSet(true)) recordAdEventsStart(events) }
        }
        mediaEvents?.let { events ->
            scope.launch { recordMediaStart(events, duration, volume) }
        }
    }

    /**
     * Let ad session update the main ad view and re-register the friendly obstructions.
     * @param adView View to be passed as the main ad view.
     * @param friendlyObstructions The friendly obstructions views to be registered to ad session.
     */
    private suspend fun registerAdViewAndObstructions(
        adSession: AdSession,
        adView: View?,
        friendlyObstructions: Map<View, FriendlyObstructionPurpose>
    ): AdSession = withContext(Dispatchers.Main) {
        logInfo("Update main ad view.")
        // Clears earlier obstructions first, so repeated updates replace the set instead of adding
        // to it.
        adSession.removeAllFriendlyObstructions()
        adSession.registerAdView(adView)
        friendlyObstructions.forEach { (view, purpose) ->
            try {
                adSession.addFriendlyObstruction(view, purpose, null)
            } catch (ex: Throwable) {
                logError("Failed to add friendly obstruction.", ex)
            }
        }
        adSession
    }

    /**
     * Let ad session update the main ad view and re-register the friendly obstructions.
     * @param adView View to be passed as the main ad view.
     * @param friendlyObstructions The friendly obstructions views to be registered to ad session.
     */
    fun updateMainAdView(
        adView: View?,
        friendlyObstructions: Map<View, FriendlyObstructionPurpose> = emptyMap()
    ) = adSession?.let {
        // Captures the session current at call time. If finish runs later, the launched job still
        // works on that captured session. With no session, the call does nothing and returns null.
        scope.launch { registerAdViewAndObstructions(it, adView, friendlyObstructions) }
    }

    /**
     * Send first quartile event triggered after the video played for a quarter of their duration.
     */
    private suspend fun recordMediaFirst(mediaEvents: MediaEvents) = withContext(Dispatchers.Main) {
        mediaEvents.firstQuartile()
    }

    /**
     * Send first quartile event triggered after the video played for a quarter of their duration.
     */
    fun firstMediaAdEvent() = mediaEvents?.let {
        scope.launch { recordMediaFirst(it) }
    }

    /**
     * Send midpoint event triggered after the video played for half of their duration.
     */
    private suspend fun recordMediaMidpoint(mediaEvents: MediaEvents) = withContext(Dispatchers.Main) {
        mediaEvents.midpoint()
    }

    /**
     * Send midpoint event triggered after the video played for half of their duration.
     */
    fun midMediaAdEvent() = mediaEvents?.let {
        scope.launch { recordMediaMidpoint(it) }
    }

    /**
     * Send complete event.
     */
    private suspend fun recordMediaComplete(mediaEvents: MediaEvents) = withContext(Dispatchers.Main) {
        mediaEvents.complete()
    }

    /**
     * Send complete event.
     */
    fun completeMediaAdEvent() = mediaEvents?.let {
        scope.launch { recordMediaComplete(it) }
    }

    /**
     * Send pause event if the video has paused.
     */
    private suspend fun recordMediaPause(mediaEvents: MediaEvents) = withContext(Dispatchers.Main) {
        mediaEvents.pause()
    }

    /**
     * Send pause event, if the video has paused.
     */
    fun pauseMediaAdEvent() = mediaEvents?.let {
        scope.launch { recordMediaPause(it) }
    }

    /**
     * Send resume event after the video playback has been resumed.
     */
    private suspend fun recordMediaResume(mediaEvents: MediaEvents) = withContext(Dispatchers.Main) {
        mediaEvents.resume()
    }

    /**
     * Send resume event, after the video playback has been resumed.
     */
    fun resumeMediaAdEvent() = mediaEvents?.let {
        scope.launch { recordMediaResume(it) }
    }

    /**
     * Send skip event if the ad has been skipped.
     */
    private suspend fun recordMediaSkip(mediaEvents: MediaEvents) = withContext(Dispatchers.Main) {
        mediaEvents.skipped()
    }

    /**
     * Send skip event, if the ad has been skipped.
     */
    fun skippedMediaAdEvent() = mediaEvents?.let {
        scope.launch { recordMediaSkip(it) }
    }

    /**
     * Send volume change event.
     * @param volume Updated volume
     */
    private suspend fun recordMediaVolume(mediaEvents: MediaEvents, volume: Float) = withContext(Dispatchers.Main) {
        mediaEvents.volumeChange(volume)
    }

    /**
     * Send volume change event.
     * @param volume Updated volume
     */
    fun volumeMediaAdEvent(volume: Float) = mediaEvents?.let {
        scope.launch { recordMediaVolume(it, volume) }
    }

    /**
     * Send third quartile event triggered after the video played for three quarters of their duration.
     */
    private suspend fun recordMediaThird(mediaEvents: MediaEvents) = withContext(Dispatchers.Main) {
        mediaEvents.thirdQuartile()
    }

    /**
     * Send third quartile event triggered after the video played for three quarters of their duration.
     */
    fun thirdMediaAdEvent() = mediaEvents?.let {
        scope.launch { recordMediaThird(it) }
    }

    /**
     * Send click event when user clicks on video ad.
     */
    private suspend fun recordMediaClick(mediaEvents: MediaEvents) = withContext(Dispatchers.Main) {
        mediaEvents.adUserInteraction(InteractionType.CLICK)
    }

    /**
     * Send click event when user clicks on video ad.
     */
    fun clickMediaAdEvent() = mediaEvents?.let {
        scope.launch { recordMediaClick(it) }
    }

    /**
     * Finish the ad session and clear the ad and media events. It runs at once on the caller's thread (the main
     * thread at close), so the renderer's dispose, which cancels [scope] right after, cannot drop it.
     */
    fun finish() = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        finishAdSession()
        adEvents = null
        mediaEvents = null
    }
    //endregion

    //region AdEvents
    /**
     * Record the start of the ad events.
     */
    private suspend fun recordAdEventsStart(adEvents: AdEvents) = withContext(Dispatchers.Main) {
        adEvents.impressionOccurred()
    }

    /**
     * Record an ad event with the given skip offset.
     */
    private suspend fun recordAdSkip(adEvents: AdEvents, skipOffset: Float?) = withContext(Dispatchers.Main) {
        adEvents.loaded(
            skipOffset?.let { VastProperties.createVastPropertiesForSkippableMedia(it, true, Position.STANDALONE) }
                ?: VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE)
        )
    }
    //endregion

    /**
     * Init and start the media ad session.
     * @param adView View to pass ad for the session verification.
     * @param friendlyObstructions The friendly obstructions views to be registered to ad session.
     * @param vastMediaConfig Media configuration of the VAST ad.
     */
    fun initMediaAdSession(
        adView: View?,
        friendlyObstructions: Map<View, FriendlyObstructionPurpose>,
        vastMediaConfig: VastMediaConfig
    ) = scope.launch {
        adSession = initVideoAdSession(
            adView, friendlyObstructions,
            parseVerifications(vastMediaConfig.inlineExtensionsList, vastMediaConfig.version)
        )?.also { session ->
            adEvents = createAdEvents(session)
            mediaEvents = createMediaEvents(session)
            startAdSession(session)
            adEvents?.let { recordAdSkip(it, null) }
        }
    }

    /**
     * Create a native video ad session with the given verification resources.
     * Returns null if the OM SDK is not active or the session could not be created.
     * @param adView View to be registered as the main ad view.
     * @param friendlyObstructions The friendly obstructions views to be registered to ad session.
     * @param verificationResources Verification resources of the ad.
     */
    suspend fun initVideoAdSession(
        adView: View?,
        friendlyObstructions: Map<View, FriendlyObstructionPurpose>,
        verificationResources: List<VerificationDetails>
    ): AdSession? = withContext(Dispatchers.Main) {
        // Returns null while the SDK is not active, for example when initController's background
        // job has not finished yet or OM is disabled in the settings.
        if (!Omid.isActive()) return@withContext null
        logInfo("Init Video OM session.")
        var videoSession: AdSession? = null
        try {
            // Video creative with the impression counted at begin-to-render; impression and media
            // events are both owned by the native layer.
            val configuration = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.VIDEO,
                ImpressionType.BEGIN_TO_RENDER,
                Owner.NATIVE,
                Owner.NATIVE,
                false
            )
            val scriptResources: List<VerificationScriptResource> =
                verificationResources.toVerificationScriptResources()
            // sdkKey is the value loaded in initController and is passed into the session context
            // as-is, so it is null if loading has not completed.
            val session = AdSession.createAdSession(
                configuration,
                AdSessionContext.createNativeAdSessionContext(partner, sdkKey, scriptResources, null, null)
            )
            session.registerAdView(adView)
            // Each obstruction is added in its own try block, so one view that fails does not stop
            // the others from being registered.
            friendlyObstructions.forEach { (view, purpose) ->
                try {
                    logInfo("Registering friendly obstruction: $purpose")
                    session.addFriendlyObstruction(view, purpose, null)
                } catch (ex: Throwable) {
                    logError("Failed to add friendly obstruction $purpose", ex)
                }
            }
            logInfo("Init Video OM session done.")
            videoSession = session
        } catch (e: Throwable) {
            // Any throwable here yields a null session; only IllegalArgumentException and
            // IllegalStateException are logged, and anything else is dropped without a log line.
            if (e is IllegalArgumentException) {
                logError("Failed to init Video OM session.", e)
            }
            if (e is IllegalStateException) {
                logError("Failed to init Video OM session.", e)
            }
        }
        videoSession
    }

    /**
     * Start the given ad session.
     */
    private suspend fun startAdSession(adSession: AdSession) = withContext(Dispatchers.Main) {
        adSession.start()
    }

    /**
     * Finish ad session.
     */
    private suspend fun finishAdSession() = withContext(Dispatchers.Main) {
        adSession?.finish()
        logDebug("Finish OM ad session.")
        // Clearing the field makes later finish and updateMainAdView calls no-ops until a new
        // session is assigned.
        adSession = null
    }

    /**
     * Create ad events object.
     */
    private fun createAdEvents(adSession: AdSession): AdEvents? {
        logInfo("Init OM ad events.")
        var adEvents: AdEvents? = null
        try {
            // Only these two exception types are caught here; any other exception propagates to
            // the caller.
            adEvents = AdEvents.createAdEvents(adSession)
        } catch (e: IllegalArgumentException) {
            logError("Failed to create AdEvents object.", e)
        } catch (e: IllegalStateException) {
            logError("Failed to create AdEvents object.", e)
        }
        return adEvents
    }

    /**
     * Create instance of media ad events.
     */
    private suspend fun createMediaEvents(session: AdSession): MediaEvents? =
        withContext(Dispatchers.Main) {
            logInfo("Init OM media ad events.")
            var mediaEvents: MediaEvents? = null
            try {
                // Any throwable leaves the result null, and only the two listed types are logged.
                mediaEvents = MediaEvents.createMediaEvents(session)
                logInfo("Media event created.")
            } catch (e: Throwable) {
                if (e is IllegalArgumentException) {
                    logError("Failed to create MediaEvents object.", e)
                }
                if (e is IllegalStateException) {
                    logError("Failed to create MediaEvents object.", e)
                }
            }
            mediaEvents
        }

    private fun logDebug(message: String) = Logger2.debug(Logger2.LogTag.OM, "[OMController] $message")
    private fun logInfo(message: String) = Logger2.info(Logger2.LogTag.OM, "[OMController] $message")
    private fun logError(message: String, e: Throwable) = Logger2.error(Logger2.LogTag.OM, "[OMController] $message", e)
}
