/*
 * Runs a full-screen MRAID ad screen for one session, found by id, and turns its screen events
 * into state flows and calls on that session. A one-hook scheduler sets the ready flag once the
 * session's close-button delay has passed. The first reward also sets it. onEvent routes
 * lifecycle, close, back and skip-dialog events: it pauses or resumes the view and the scheduler,
 * and chooses between showing the skip dialog and dismissing the ad. Dismissing cleans up the
 * view, marks the session closed and sends Closed. onCleared repeats the cleanup and removes the
 * session from SessionManager. Without a session, events change at most the skip-dialog flag.
 */
package com.elvelin.inventory.renderer.internal.mraid.fullscreen

import welvatia.PlaybackHook
import welvatia.PlaybackProgressHookScheduler
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ads.vast.log.Logger2
import ads.vast.log.Logger2.LogTag
import app.valvabex.AdEvent
import app.session.SessionManager
import com.elvelin.inventory.renderer.internal.mraid.view.MraidSingleViewManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import renderer.RendererOrientation

/**
 * A null or unknown sessionId leaves session null, so every session-dependent value falls back to
 * its default.
 */
internal class MraidFullScreenRendererViewModel(sessionId: String?) : ViewModel() {

    data class UiSettings(
        val isIgnoreSafeArea: Boolean = true,
        val targetOrientation: RendererOrientation? = null,
    )

    private val session = sessionId?.let(SessionManager::find)
    /**
     * Example: settings with isIgnoreSafeArea = null and orientation = null give UiSettings(true,
     * null), the same as when there is no session.
     */
    val uiSettings = session?.settings?.let {
        UiSettings(
            isIgnoreSafeArea = it.isIgnoreSafeArea ?: true,
            targetOrientation = it.orientation,
        )
    } ?: UiSettings()

    val viewManager: MraidSingleViewManager? = session?.view

    /**
     * The single hook takes its delay from showCloseButtonAfter in milliseconds, or null without a
     * session. Its action only raises readyState, which OnBackPressed checks. pause() and resume()
     * below stop and restart this scheduler together with the view.
     */
    private val navigator = PlaybackProgressHookScheduler(
        scope = viewModelScope,
        hooks = arrayOf(
            PlaybackHook(
                durationMs = session?.settings?.showCloseButtonAfter?.inWholeMilliseconds,
                action = {
                    readyState.value = true
                }
            ),
        )
    )

    /**
     * Set once by the first reward and never reset. While true, close and back presses dismiss the
     * ad without asking.
     */
    private var rewardReceived: Boolean = false

    /**
     * Raised by the close-button delay hook or by the first reward. It is never lowered, and back
     * presses do nothing until it is true.
     */
    private val readyState = MutableStateFlow(false)
    val readyStateFlow: StateFlow<Boolean> = readyState.asStateFlow()
    private val skipDialogShown = MutableStateFlow(false)
    val skipDialogShownFlow: StateFlow<Boolean> = skipDialogShown.asStateFlow()
    /**
     * The session's closed flag; with no session it is true, so the screen finishes.
     */
    val closedFlow: StateFlow<Boolean> = session?.closed
        ?: MutableStateFlow(true)

    init {
        // A close requested through the session takes the same route as a tap on the close button,
        // so the skip-dialog rules apply to it as well.
        session?.setCloseListener { onEvent(event = FullScreenEvent.OnCloseButtonClicked) }
    }

    sealed interface FullScreenEvent {
        data object OnBackground : FullScreenEvent {
            override fun toString(): String = "OnBackground"
        }

        data object OnForeground : FullScreenEvent {
            override fun toString(): String = "OnForeground"
        }

        data object OnRewardReceived : FullScreenEvent {
            override fun toString(): String = "OnRewardReceived"
        }

        data object OnCloseButtonClicked : FullScreenEvent {
            override fun toString(): String = "OnCloseButtonClicked"
        }

        data object OnBackPressed : FullScreenEvent {
            override fun toString(): String = "OnBackPressed"
        }

        data object OnSkipDialogShown : FullScreenEvent {
            override fun toString(): String = "OnSkipDialogShown"
        }

        data object OnSkipConfirmed : FullScreenEvent {
            override fun toString(): String = "OnSkipConfirmed"
        }

        data object OnSkipCanceled : FullScreenEvent {
            override fun toString(): String = "OnSkipCanceled"
        }
    }

    fun onEvent(event: FullScreenEvent) {
        logDebug("$event")
        when (event) {
            FullScreenEvent.OnForeground -> {
                // While the skip dialog is visible, coming back to the foreground keeps the view
                // and the timer paused. OnSkipCanceled resumes them instead.
                if (skipDialogShown.value) return
                val session = session ?: return
                session.view.onResume()
                navigator.resume()
            }
            FullScreenEvent.OnBackground -> {
                val session = session ?: return
                session.view.onPause()
                navigator.pause()
            }
            FullScreenEvent.OnRewardReceived -> {
                val session = session ?: return
                if (!rewardReceived) {
                    rewardReceived = true
                    readyState.value = true
                }
            }
            FullScreenEvent.OnCloseButtonClicked -> {
                val session = session ?: return
                when {
                    // Example: with the skip dialog enabled and no reward yet, a tap on close
                    // shows the dialog. After a reward, or with the dialog disabled, it dismisses.
                    !session.settings.isSkipDialogEnabled || rewardReceived -> {
                        dismissAd()
                    }
                    else -> {
                        skipDialogShown.value = true
                    }
                }
            }
            FullScreenEvent.OnBackPressed -> {
                val session = session ?: return
                when {
                    // A back press first closes an open dialog. Before readyState is true, a back
                    // press with no dialog open falls through and does nothing.
                    skipDialogShown.value -> {
                        skipDialogShown.value = false
                    }
                    readyState.value -> {
                        when {
                            // Example: backPressEnabled = false, with the dialog enabled, shows
                            // the dialog. With the dialog disabled it reaches the else branch and
                            // dismisses anyway.
                            session.settings.backPressEnabled && rewardReceived -> {
                                dismissAd()
                            }

                            session.settings.isSkipDialogEnabled -> {
                                skipDialogShown.value = true
                            }

                            else -> {
                                dismissAd()
                            }
                        }
                    }
                }
            }
            FullScreenEvent.OnSkipDialogShown -> {
                val session = session ?: return
                // Playback stays paused while the dialog is up, matching the foreground guard
                // above.
                session.view.onPause()
                navigator.pause()
            }
            FullScreenEvent.OnSkipConfirmed -> {
                // A confirmed skip dismisses whether or not a reward was received.
                dismissAd()
            }
            FullScreenEvent.OnSkipCanceled -> {
                // The flag is cleared before the session check, so the dialog hides even when
                // there is no session.
                skipDialogShown.value = false
                val session = session ?: return
                session.view.onResume()
                navigator.resume()
            }
        }
    }

    override fun onCleared() {
        // The view is also cleaned up and the session marked closed when the screen goes away
        // without a dismiss. Only dismissAd sends AdEvent.Closed.
        session?.view?.cleanup()
        session?.markClosed()
        session?.let { SessionManager.remove(it.sessionId) }
    }

    private fun dismissAd() {
        if (session == null) return
        // The order is cleanup, mark closed, then notify the receiver with Closed.
        session.view.cleanup()
        session.markClosed()
        session.receiver.send(AdEvent.Closed)
    }

    private fun logDebug(message: String) {
        Logger2.debug(LogTag.MRAID, "[MraidFullScreenRendererViewModel] $message")
    }
}
