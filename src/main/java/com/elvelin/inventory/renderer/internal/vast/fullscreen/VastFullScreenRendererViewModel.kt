/*
 * Drives a full-screen VAST ad screen. It looks up a session by id and exposes the close-button,
 * skip-dialog and finish flags as StateFlows. UI events become calls on the session's controller
 * and player. Two collectors started in init watch the controller's video events and states:
 * completion shows the close button, and an error or DONE closes the ad. A progress hook scheduler
 * shows the close button after a configured offset; it is paused and resumed around backgrounding
 * and the skip dialog. Without a session, most handlers return early and settings fall back to
 * defaults.
 */
package com.elvelin.inventory.renderer.internal.vast.fullscreen

import ads.vast.log.Logger2
import welvatia.PlaybackHook
import welvatia.PlaybackProgressHookScheduler
import app.session.SessionManager
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.endcard.VastController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import renderer.RendererOrientation
import galravio.VastEvent
import app.event.VideoEvent

internal class VastFullScreenRendererViewModel(sessionId: String?) : ViewModel() {
    sealed interface UiEvent {
        data object OnForeground : UiEvent
        data object OnBackground : UiEvent
        data object OnCloseButtonClicked : UiEvent
        data object OnSkipDialogShown : UiEvent
        data object OnSkipConfirmed : UiEvent
        data object OnSkipCanceled : UiEvent
        data object OnBackPressed : UiEvent
    }

    /**
     * Null when no id is given or SessionManager finds no match; every handler checks this before
     * touching the controller.
     */
    private val session = sessionId?.let(SessionManager::findVast)

    data class UiSettings(
        val isIgnoreSafeArea: Boolean = true,
        val targetOrientation: RendererOrientation? = null,
    )

    /**
     * Missing renderer settings give UiSettings(), so isIgnoreSafeArea defaults to true and
     * orientation to null.
     */
    val uiSettings = session?.rendererSettings?.let {
        UiSettings(
            isIgnoreSafeArea = it.isIgnoreSafeArea ?: true,
            targetOrientation = it.orientation
        )
    }   ?: UiSettings()

    // Shows the close button once playback reaches the configured offset.
    private val playbackProgressHookScheduler = PlaybackProgressHookScheduler(
        scope = viewModelScope,
        hooks = arrayOf(
            PlaybackHook(
                durationMs = session?.rendererSettings?.showCloseButtonAfter?.inWholeMilliseconds,
                action = ::showCloseButton
            )
        )
    )

    private val _closeButtonVisible = MutableStateFlow(false)
    val closeButtonVisible: StateFlow<Boolean> = _closeButtonVisible.asStateFlow()

    private val _skipDialogVisible = MutableStateFlow(false)
    val skipDialogVisible: StateFlow<Boolean> = _skipDialogVisible.asStateFlow()

    private val _finishNeeded = MutableStateFlow(false)
    val finishNeeded: StateFlow<Boolean> = _finishNeeded.asStateFlow()

    /**
     * Set only on VIDEO_COMPLETED. Once set, the close button closes the ad directly instead of
     * offering the skip dialog, and back press can close it when backPressEnabled.
     */
    private var videoCompleted = false

    /**
     * Without a session, clicks stay enabled through a fresh flow that nothing else updates.
     */
    val clickEnabled = session?.clickable ?: MutableStateFlow(true)

    init {
        viewModelScope.launch {
            session?.controller?.videoEvents?.collectLatest {
                when (it) {
                    // Completion shows the close button even if the hook offset has not been
                    // reached yet.
                    VideoEvent.VIDEO_COMPLETED -> {
                        _closeButtonVisible.value = true
                        videoCompleted = true
                    }
                    VideoEvent.VIDEO_ERROR -> closeAd()
                    else -> Unit
                }
            }
        }

        viewModelScope.launch {
            session?.controller?.stateFlow?.collectLatest {
                when (it) {
                    VastController.State.INITIALIZED,
                    VastController.State.VIDEO_PRELOADING,
                    VastController.State.VIDEO_PRELOADED,
                    VastController.State.VIDEO_SHOWING,
                    VastController.State.SHOWING_END_CARD -> Unit
                    // Only DONE needs action here; the other states are listed so the when stays
                    // exhaustive.
                    VastController.State.DONE -> closeAd()
                }
            }
        }
    }

    private fun showCloseButton() {
        _closeButtonVisible.value = true
    }

    /**
     * The controller is told the video closed and the Closed event is sent before reset and
     * dispose clear the session; finishNeeded is raised last, after cleanup.
     */
    private fun closeAd() {
        session ?: return

        session.controller.onVideoEvent(VideoEvent.VIDEO_CLOSED)
        session.eventReceiver.send(VastEvent.Closed)
        session.controller.reset()
        session.dispose()
        _finishNeeded.value = true
    }

    private fun log(message: String) {
        Logger2.debug(Logger2.LogTag.VAST, "[VastFullScreenRendererViewModel] $message")
    }

    fun onEvent(event: UiEvent) {
        log(event.toString())

        when (event) {
            UiEvent.OnForeground -> {
                // While the skip dialog is open the hooks stay paused; OnSkipCanceled resumes them
                // instead.
                if (_skipDialogVisible.value) {
                    return
                }

                session ?: return

                playbackProgressHookScheduler.resume()
            }
            UiEvent.OnBackground -> {
                session ?: return

                playbackProgressHookScheduler.pause()
            }
            UiEvent.OnCloseButtonClicked -> {
                session ?: return

                // The skip dialog is offered only mid-playback, before completion and when
                // enabled. For example, in SHOWING_END_CARD the button closes the ad at once.
                if (session.controller.stateFlow.value == VastController.State.VIDEO_SHOWING &&
                    !videoCompleted &&
                    session.rendererSettings.isSkipDialogEnabled) {

                    _skipDialogVisible.value = true
                }   else {
                    closeAd()
                }
            }
            UiEvent.OnSkipDialogShown -> {
                session ?: return

                // Video and hooks pause when the dialog is actually shown, not when it is
                // requested.
                session.controller.player.pauseVideo()
                playbackProgressHookScheduler.pause()
            }
            UiEvent.OnSkipConfirmed -> {
                _skipDialogVisible.value = false

                session ?: return

                // Only reports the skip. Nothing closes here, so the ad ends through the
                // controller's later events or states.
                session.controller.onVideoEvent(VideoEvent.VIDEO_SKIPPED)
            }
            UiEvent.OnSkipCanceled -> {
                _skipDialogVisible.value = false

                session ?: return

                session.controller.player.resumeVideo()
                playbackProgressHookScheduler.resume()
            }
            // Back first dismisses an open dialog, and does nothing while the close button is
            // hidden. With the button visible, a completed video closes when backPressEnabled;
            // otherwise the skip dialog appears if enabled, else the ad closes.
            UiEvent.OnBackPressed -> {
                session ?: return

                if (_skipDialogVisible.value) {
                    _skipDialogVisible.value = false
                }   else if (_closeButtonVisible.value) {
                    if (session.rendererSettings.backPressEnabled && videoCompleted) {
                        closeAd()
                    }   else if (session.rendererSettings.isSkipDialogEnabled) {
                        _skipDialogVisible.value = true
                    }   else {
                        closeAd()
                    }
                }
            }
        }
    }

    /**
     * Resets and disposes the session and removes it from SessionManager by id, even if closeAd
     * already did the first two.
     */
    override fun onCleared() {
        session?.controller?.reset()
        session?.dispose()
        session?.let { SessionManager.removeVast(it.id) }
    }

    /**
     * Returns null when there is no session.
     */
    fun getContentView(): View? {
        return session?.controller?.showContent()
    }

    fun setCloseAdView(view: View?) {
        session?.controller?.setCloseAdView(view)
    }
}
