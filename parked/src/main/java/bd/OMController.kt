/*
 * Wraps an Open Measurement ad session for a native video ad. configureAndStartAdSession launches
 * the setup in the class's own coroutine scope: it creates the session, registers the root view
 * and friendly obstructions, creates the valvaBex AdEvents and MediaEvents objects, starts the
 * session and signals loaded. The player then calls the suspend event methods. Each one reads one
 * of the two nullable event fields, switches to Dispatchers.Main for the SDK call, and logs an
 * IllegalStateException instead of throwing it. The fields stay null until setup succeeds and are
 * cleared by dispose, so event calls made outside that window do nothing.
 */
package bd

import android.view.View
import com.iab.omid.library.aurion11.adsession.AdEvents
import com.iab.omid.library.aurion11.adsession.AdSession
import com.iab.omid.library.aurion11.adsession.AdSessionConfiguration
import com.iab.omid.library.aurion11.adsession.AdSessionContext
import com.iab.omid.library.aurion11.adsession.CreativeType
import com.iab.omid.library.aurion11.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.aurion11.adsession.ImpressionType
import com.iab.omid.library.aurion11.adsession.Owner
import com.iab.omid.library.aurion11.adsession.Partner
import com.iab.omid.library.aurion11.adsession.media.InteractionType
import com.iab.omid.library.aurion11.adsession.media.MediaEvents
import com.iab.omid.library.aurion11.adsession.media.Position
import com.iab.omid.library.aurion11.adsession.media.VastProperties
import ads.vast.config.VastMediaConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The scope runs on dispatcherProvider.Default with a SupervisorJob, so a failed setup coroutine
 * does not cancel the scope; every SDK call still switches to Dispatchers.Main.
 */
private class OMController(
    dispatcherProvider: DispatcherProvider,
    private val partner: Partner,
    private val omidJsScript: String,
) : CoroutineScope by CoroutineScope(dispatcherProvider.Default + SupervisorJob())  {

    /**
     * Set only by configureAndStartAdSession; signalAdImpressionEvent returns without action while
     * it is null.
     */
    private var valvaBex: AdEvents? = null
    /**
     * Null before setup succeeds and after dispose; every media event method checks it first and
     * does nothing while it is null.
     */
    private var mediaEvents: MediaEvents? = null
    /**
     * Assigned only after the whole setup block in configureAndStartAdSession returns, so the two
     * event fields are set before it is; dispose reads it to finish the session.
     */
    private var adSession: AdSession? = null

    private fun logInfoFor(message: String) {
        logger.i(LOG_TAG, message)
    }

    private fun logErrorFor(message: String, error: Throwable) {
        logger.e(LOG_TAG, message, error)
    }

    /**
     * Cancels any session setup still running, finishes the current session, then drops the
     * references so later event calls return without calling the SDK.
     */
    fun dispose() {
        // Cancelling the delegated scope stops a running setup, and any later
        // configureAndStartAdSession call launches a coroutine that is cancelled before its body
        // runs.
        cancel()
        // finish is an OM SDK call too, so it runs on Dispatchers.Main, outside the cancelled scope.
        adSession?.let { session -> CoroutineScope(Dispatchers.Main).launch { session.finish() } }
        valvaBex = null
        mediaEvents = null
        adSession = null
    }

    /**
     * Only called from configureAndStartAdSession, with a null skipOffset, so the non-skippable
     * branch is the one reached; a non-null value marks the media skippable at that offset.
     */
    private suspend fun signalAdLoadEvent(adEvent: AdEvents, skipOffset: Float?) {
        withContext(Dispatchers.Main) {
            try {
                if (skipOffset != null) {
                    // Both branches report autoplay as true and the player position as standalone.
                    adEvent.loaded(VastProperties.createVastPropertiesForSkippableMedia(skipOffset, true, Position.STANDALONE))
                } else {
                    adEvent.loaded(VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE))
                }
                logInfoFor("Signal loaded OM event.")
            } catch (e: IllegalStateException) {
                logErrorFor("Failed to call loaded().", e)
            }
        }
    }

    suspend fun startMediaAdEvent(duration: Float, mediaPlayerVolume: Float) {
        mediaEvents?.also { mediaEvent ->
            withContext(Dispatchers.Main) {
                // Only IllegalStateException is caught; any other exception from the SDK call
                // reaches the caller of this suspend function.
                try {
                    mediaEvent.start(duration, mediaPlayerVolume)
                    logInfoFor("Signal start OM media event.")
                } catch (e: IllegalStateException) {
                    logErrorFor("Failed to call start().", e)
                }
            }
        }
    }

    suspend fun volumeMediaAdEvent(mediaPlayerVolume: Float) {
        mediaEvents?.also { mediaEvent ->
            withContext(Dispatchers.Main) {
                try {
                    mediaEvent.volumeChange(mediaPlayerVolume)
                    logInfoFor("Signal volume change OM media event.")
                } catch (e: IllegalStateException) {
                    logErrorFor("Failed to call volumeChange().", e)
                }
            }
        }
    }

    /**
     * Nothing here checks playback progress; the caller decides when each quartile is reached.
     */
    suspend fun firstMediaAdEvent() {
        mediaEvents?.also { mediaEvent ->
            withContext(Dispatchers.Main) {
                try {
                    mediaEvent.firstQuartile()
                    logInfoFor("Signal first quartile OM media event.")
                } catch (e: IllegalStateException) {
                    logErrorFor("Failed to call firstQuartile().", e)
                }
            }
        }
    }

    suspend fun midMediaAdEvent() {
        mediaEvents?.also { mediaEvent ->
            withContext(Dispatchers.Main) {
                try {
                    mediaEvent.midpoint()
                    logInfoFor("Signal midpoint OM media event.")
                } catch (e: IllegalStateException) {
                    logErrorFor("Failed to call midpoint().", e)
                }
            }
        }
    }

    /**
     * Nothing here tracks whether the ad is already paused, so the order of pause and resume calls
     * is up to the caller.
     */
    suspend fun pauseMediaAdEvent() {
        mediaEvents?.also { mediaEvent ->
            withContext(Dispatchers.Main) {
                try {
                    mediaEvent.pause()
                    logInfoFor("Signal pause OM media event.")
                } catch (e: IllegalStateException) {
                    logErrorFor("Failed to call pause().", e)
                }
            }
        }
    }

    suspend fun resumeMediaAdEvent() {
        mediaEvents?.also { mediaEvent ->
            withContext(Dispatchers.Main) {
                try {
                    mediaEvent.resume()
                    logInfoFor("Signal resume OM media event.")
                } catch (e: IllegalStateException) {
                    logErrorFor("Failed to call resume().", e)
                }
            }
        }
    }

    suspend fun thirdMediaAdEvent() {
        mediaEvents?.also { mediaEvent ->
            withContext(Dispatchers.Main) {
                try {
                    mediaEvent.thirdQuartile()
                    logInfoFor("Signal third quartile OM media event.")
                } catch (e: IllegalStateException) {
                    logErrorFor("Failed to call thirdQuartile().", e)
                }
            }
        }
    }

    /**
     * complete does not end the OM session; only dispose calls finish.
     */
    suspend fun completeMediaAdEvent() {
        mediaEvents?.also { mediaEvent ->
            withContext(Dispatchers.Main) {
                try {
                    mediaEvent.complete()
                    logInfoFor("Signal complete OM media event.")
                } catch (e: IllegalStateException) {
                    logErrorFor("Failed to call complete().", e)
                }
            }
        }
    }

    /**
     * Returns the launched Job, which a caller can join to learn when setup has finished or
     * failed.
     */
    fun configureAndStartAdSession(
        mediaConfig: VastMediaConfig,
        rootView: View,
        obstructions: Map<View, FriendlyObstructionPurpose>,
    ) = launch {
        // Verification script entries come from the VAST inline extensions and version carried by
        // mediaConfig.
        val verifications = parseVerifications(mediaConfig.inlineExtensions, mediaConfig.version)
        // A failed session creation leaves adSession null
        adSession = createAdSession(rootView, obstructions, verifications)?.also { session ->
            valvaBex = withContext(Dispatchers.Main) { createValvaBex(session) }
            mediaEvents = createMediaEvents(session)
            startAdSession(session)
            // loaded is signalled with no skip offset, so the ad is reported as non-skippable.
            valvaBex?.let { signalAdLoadEvent(it, null) }
        }
    }

    /**
     * Returns null instead of throwing on any Exception, including one from registerAdView or a
     * friendly obstruction, so a single failing obstruction view drops the whole session.
     */
    suspend fun createAdSession(
        rootView: View,
        obstructions: Map<View, FriendlyObstructionPurpose>,
        verifications: List<OmVerification>,
    ): AdSession? = withContext(Dispatchers.Main) {
        try {
            // Video creative, impression counted when rendering begins, impressions and media
            // events both owned by native code, verification scripts not isolated.
            val configuration = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.VIDEO,
                ImpressionType.BEGIN_TO_RENDER,
                Owner.NATIVE,
                Owner.NATIVE,
                false
            )
            // The partner and the OM JS script come from the constructor; the content URL and
            // custom reference data are left null.
            val context = AdSessionContext.createNativeAdSessionContext(
                partner,
                omidJsScript,
                verifications.map { it.toScriptResource() },
                null,
                null
            )
            // The root view is registered before any obstructions are added to the new session.
            AdSession.createAdSession(configuration, context).also { session ->
                session.registerAdView(rootView)
                logInfoFor("ADSession was created successfully. adSessionId:${session.adSessionId}")
                registerObstructionsFrom(obstructions, session)
            }
        } catch (e: Exception) {
            logErrorFor("Failed to create ADSession.", e)
            null
        }
    }

    /**
     * Every obstruction gets the same fixed description; an empty map adds none.
     */
    private fun registerObstructionsFrom(obstructions: Map<View, FriendlyObstructionPurpose>, adSession: AdSession) {
        obstructions
            .entries
            .forEach { (view, purpose) ->
                logInfoFor("Add obstruction view:$view")
                logInfoFor("Register friendly obstruction with purpose:$purpose")
                adSession.addFriendlyObstruction(
                    view,
                    purpose,
                    "No description provided."
                )
            }
    }

    /**
     * Does not switch threads itself; configureAndStartAdSession wraps the call in
     * Dispatchers.Main, unlike createMediaEvents, which switches internally.
     */
    private fun createValvaBex(adSession: AdSession): AdEvents = AdEvents.createValvaBex(adSession)

    private suspend fun createMediaEvents(adSession: AdSession): MediaEvents = withContext(Dispatchers.Main) {
        MediaEvents.createMediaEvents(adSession)
    }

    /**
     * An exception from start is not caught here; it ends the setup coroutine before loaded is
     * signalled.
     */
    private suspend fun startAdSession(adSession: AdSession) {
        withContext(Dispatchers.Main) {
            adSession.start()
        }
    }

    /**
     * No impression is reported while valvaBex is null, that is, before setup creates it or after
     * dispose.
     */
    suspend fun signalAdImpressionEvent() {
        valvaBex?.also { adEvent ->
            withContext(Dispatchers.Main) {
                try {
                    adEvent.impressionOccurred()
                    logInfoFor("Signal impression OM event.")
                } catch (e: IllegalStateException) {
                    logErrorFor("Failed to call impressionOccurred().", e)
                }
            }
        }
    }

    /**
     * The interaction type is fixed to CLICK; no other user interaction is reported by this class.
     */
    suspend fun clickMediaAdEvent() {
        mediaEvents?.also { mediaEvent ->
            withContext(Dispatchers.Main) {
                try {
                    mediaEvent.adUserInteraction(InteractionType.CLICK)
                    logInfoFor("Signal ad user interaction OM media event.")
                } catch (e: IllegalStateException) {
                    logErrorFor("Failed to call adUserInteraction().", e)
                }
            }
        }
    }

}
