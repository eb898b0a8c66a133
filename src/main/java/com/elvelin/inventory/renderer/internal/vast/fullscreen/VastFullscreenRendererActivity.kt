/*
 * Hosts a VAST ad full screen: it builds its view model from the session id in the launching
 * intent, sets up the window, moves the view model's controller view into its wrapper, and then
 * shows the view model's close-button, skip-dialog and finish flows while started. Back presses,
 * pause, resume, close clicks and skip choices go back to the view model only as UiEvent values.
 * The view model and the lateinit views must be ready before applyImmersiveMode reads uiSettings
 * and mainControls, which is why onCreate binds the views first.
 */
package com.elvelin.inventory.renderer.internal.vast.fullscreen

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullScreenRendererViewModel.UiEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import ads.vast.log.Logger2
import ads.vast.log.Logger2.LogTag
import renderer.RendererOrientation
import utils.DialogUtils
import utils.WindowUtils
import utils.removeFromParent

internal class VastFullscreenRendererActivity : ComponentActivity() {
    /**
     * The factory reads the "ad_session_id" extra that Launcher.start sets; if the extra is
     * missing, the view model gets null.
     */
    private val viewModel by viewModels<VastFullScreenRendererViewModel> {
        val adSessionId = intent.getStringExtra("ad_session_id")
        viewModelFactory {
            initializer { VastFullScreenRendererViewModel(adSessionId) }
        }
    }

    /**
     * Both views are assigned in onCreate before any method that uses them runs.
     */
    private lateinit var closeButton: AppCompatImageView
    private lateinit var mainControls: LinearLayout
    /**
     * Keeps the last skip dialog so that a repeated true emission doesn't open a second one while
     * the first is still showing.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_fullscreen_vast_renderer)
        closeButton = findViewById(R.id.ads_vast_player_close_button)
        mainControls = findViewById(R.id.ads_vast_player_main_controls)
        applyImmersiveMode()
        applyOrientation()
        bindImageView()
        attachControllerView()
        // The dispatcher callback sends back presses to the view model instead of finishing;
        // onKeyDown does the same for KEYCODE_BACK and consumes the key.
        onBackPressedDispatcher.addCallback {
            viewModel.onEvent(UiEvent.OnBackPressed)
        }
        observeCloseButton()
        observeDialogRequests()
        observeFinishRequests()
    }

    override fun onPause() {
        super.onPause()
        // A pause caused by finishing isn't reported, so OnBackground is sent only when the ad is
        // left while still alive.
        if (!isFinishing) {
            viewModel.onEvent(UiEvent.OnBackground)
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onEvent(UiEvent.OnForeground)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-apply immersive mode if configuration changes
        applyImmersiveMode()
    }

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            viewModel.onEvent(UiEvent.OnBackPressed)
            return true // Consume the event
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun applyImmersiveMode() {
        // Insets are applied to mainControls on every call, but system bars are hidden only when
        // isIgnoreSafeArea is set.
        window?.let { WindowUtils.applyInsets(it, mainControls) }
        if (viewModel.uiSettings.isIgnoreSafeArea) {
            window?.let { WindowUtils.hideSystemBars(it) }
        }
    }

    private fun applyOrientation() {
        // A null target orientation leaves requestedOrientation unchanged.
        val orientation = viewModel.uiSettings.targetOrientation ?: return
        // A failure when setting requestedOrientation is logged instead of crashing onCreate.
        runCatching {
            requestedOrientation = when (orientation) {
                RendererOrientation.PORTRAIT -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                RendererOrientation.LANDSCAPE -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }.onFailure { throwable ->
            Logger2.debug(LogTag.VAST, "Orientation request failure", throwable)
        }
    }

    private fun bindImageView() {
        viewModel.setCloseAdView(findViewById(R.id.ads_vast_player_close_button))
    }

    private fun attachControllerView() {
        val controllerView = viewModel.getContentView()
        // With no content the activity finishes and returns, so nothing is added to the wrapper.
        if (controllerView == null) {
            Logger2.debug(LogTag.VAST, "No controller content, ad session is gone. Finishing.")
            finish()
            return
        }
        // A view can have only one parent, so it is detached first; index 0 puts it behind the
        // wrapper's other children, such as the close button.
        controllerView.removeFromParent()
        findViewById<RelativeLayout>(R.id.ads_vast_player_wrapper).addView(controllerView, 0)
    }

    /**
     * Each call launches a coroutine in lifecycleScope, and collection pauses below STARTED and
     * restarts when the activity starts again.
     */
    private fun <T> Flow<T>.collectWhileStarted(collector: FlowCollector<T>) =
        lifecycleScope.launch {
            flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect(collector)
        }

    private fun observeCloseButton() {
        viewModel.closeButtonVisible.collectWhileStarted { isVisible ->
            closeButton.visibility = if (isVisible) View.VISIBLE else View.GONE

            if (isVisible) {
                // bringToFront keeps the button above the controller view, and the click listener
                // is set only when the button is visible.
                closeButton.bringToFront()
                closeButton.setOnClickListener {
                    viewModel.onEvent(UiEvent.OnCloseButtonClicked)
                }
            }
        }
    }

    private fun observeFinishRequests() {
        viewModel.finishNeeded.collectWhileStarted {
            // A false emission is ignored; only true finishes the activity.
            if (it) {
                finish()
            }
        }
    }

    private fun observeDialogRequests() {
        viewModel.skipDialogVisible.collectWhileStarted { showDialog ->
            if (showDialog) {
                val current = dialog
                // For true, false, true with the first dialog dismissed, two dialogs open and
                // OnSkipDialogShown is sent twice; for true, true while it is showing, it is sent
                // once.
                if (current == null || !current.isShowing) {
                    dialog = DialogUtils.showSkipDialog(
                        context = this,
                        onSkipAd = {
                            viewModel.onEvent(UiEvent.OnSkipConfirmed)
                        },
                        onContinueAd = {
                            viewModel.onEvent(UiEvent.OnSkipCanceled)
                        }
                    )
                    viewModel.onEvent(UiEvent.OnSkipDialogShown)
                }
            }
        }
    }

    companion object Launcher {
        /**
         * The extra key must match the one the viewModels factory reads.
         */
        fun start(parent: Activity, adSessionId: String) {
            val intent = Intent(parent, VastFullscreenRendererActivity::class.java)
            intent.putExtra("ad_session_id", adSessionId)
            parent.startActivity(intent)
        }
    }
}
