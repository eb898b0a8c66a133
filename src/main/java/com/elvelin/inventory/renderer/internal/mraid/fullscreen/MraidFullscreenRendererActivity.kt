/*
 * Hosts a full-screen MRAID ad whose web view and state belong to a view model keyed by the ad
 * session id from the launch intent. On creation it moves the view manager's web view into its own
 * container, renders it, and sends close and reward callbacks back. Three view-model flows drive
 * the close button's visibility, a skip-confirmation dialog, and finishing, and each is collected
 * only while the activity is at least started. Back presses, the back key and pause/resume become
 * view-model events instead of acting on the activity directly.
 */
package com.elvelin.inventory.renderer.internal.mraid.fullscreen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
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
import com.elvelin.inventory.renderer.R
import renderer.RendererOrientation
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullScreenRendererViewModel.FullScreenEvent
import com.elvelin.inventory.renderer.internal.mraid.view.MraidSingleViewManager
import ads.vast.log.Logger2
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import utils.DialogUtils
import utils.ViewUtils
import utils.WindowUtils

class MraidFullscreenRendererActivity : ComponentActivity() {

    private lateinit var closeButton: AppCompatImageView

    private lateinit var mainControls: LinearLayout

    private var dialog: AlertDialog? = null

    companion object {
        /**
         * The session id goes under the "ad_session_id" extra, the same key the view-model factory
         * reads, so both must change together.
         */
        fun start(parent: Activity, adSessionId: String) {
            val intent = Intent(parent, MraidFullscreenRendererActivity::class.java)
            intent.putExtra("ad_session_id", adSessionId)

            parent.startActivity(intent)
        }
    }

    /**
     * The extra is read lazily on first access to viewModel, so a launch without it passes null to
     * the view model.
     */
    private val viewModel: MraidFullScreenRendererViewModel by viewModels {
        val adSessionId = intent.getStringExtra("ad_session_id")
        viewModelFactory {
            initializer {
                MraidFullScreenRendererViewModel(adSessionId)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applySystemUi()
        viewModel.viewManager?.onOrientationChange()
    }

    private fun applySystemUi() {
        // mainControls is lateinit, so this must run only after it is assigned in onCreate; an
        // earlier call throws UninitializedPropertyAccessException.
        window?.let { WindowUtils.applyInsets(it, mainControls) }

        if (viewModel.uiSettings.isIgnoreSafeArea) {
            window?.let { WindowUtils.hideSystemBars(it) }
        }
    }

    private fun applyOrientation() {
        // A null target orientation leaves the current requested orientation unchanged.
        val orientation = viewModel.uiSettings.targetOrientation ?: return
        // A failure to set the orientation is logged and swallowed, so the ad still opens in
        // whatever orientation the system allows.
        runCatching {
            requestedOrientation = when (orientation) {
                RendererOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                RendererOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }.onFailure {
            Logger2.debug(Logger2.LogTag.MRAID, "Orientation request failure", it)
        }
    }

    override fun onCreate(instanceState: Bundle?) {
        super.onCreate(instanceState)
        enableEdgeToEdge()
        setContentView(R.layout.mraid_fullscreen_activity)

        closeButton = findViewById(R.id.close_button)
        mainControls = findViewById(R.id.main_controls)

        applySystemUi()
        applyOrientation()

        attachWebView()

        onBackPressedDispatcher.addCallback {
            viewModel.onEvent(FullScreenEvent.OnBackPressed)
        }

        observeCloseButton()
        observeDialog()
        observeFinishRequests()
    }

    private fun attachWebView() {
        // With no view manager, no web view is attached and no close or reward callbacks are
        // wired, so only the view-model flows can finish the activity.
        val viewManager: MraidSingleViewManager = viewModel.viewManager ?: return
        val webView = viewManager.webView
        // Detach the web view from any previous parent before adding it here
        ViewUtils.removeFromParent(webView)

        // Index 0 puts the web view below the container's other children, so overlaid controls are
        // drawn above it.
        findViewById<RelativeLayout>(R.id.ad_container).addView(webView, 0)
        viewManager.render()

        viewManager.setOnClose { finish() }
        viewManager.setOnRewardGranted { viewModel.onEvent(FullScreenEvent.OnRewardReceived) }
    }

    /**
     * Collection stops when the lifecycle drops below STARTED and restarts on returning, so a flow
     * that replays its latest value re-delivers it after each restart.
     */
    private fun <T> collectWhileStarted(flow: Flow<T>, collector: FlowCollector<T>): Job {
        return lifecycleScope.launch {
            flow.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                .collect(collector)
        }
    }

    private fun observeFinishRequests() {
        collectWhileStarted(
            viewModel.closedFlow,
        ) { shouldFinish ->
            if (shouldFinish) {
                finish()
            }
        }
    }

    private fun observeCloseButton() {
        collectWhileStarted(viewModel.readyStateFlow) { shouldShowCloseButton ->
            closeButton.visibility = if (shouldShowCloseButton) View.VISIBLE else View.GONE
            if (shouldShowCloseButton) {
                // Raising the button keeps it above the web view added at index 0.
                closeButton.bringToFront()
                closeButton.setOnClickListener {
                    viewModel.onEvent(FullScreenEvent.OnCloseButtonClicked)
                }
            }
        }
    }

    private fun observeDialog() {
        collectWhileStarted(viewModel.skipDialogShownFlow) { shouldShowDialog ->
            if (!shouldShowDialog) return@collectWhileStarted

            // The flow may emit true again, for example after a restart, while a dialog is already
            // up; this check prevents stacked dialogs.
            if (dialog == null || dialog?.isShowing == false) {
                dialog = DialogUtils.showSkipDialog(
                    context = this,
                    onSkipAd = { viewModel.onEvent(FullScreenEvent.OnSkipConfirmed) },
                    onContinueAd = { viewModel.onEvent(FullScreenEvent.OnSkipCanceled) }
                )

                // OnSkipDialogShown is sent only when a new dialog is actually created, not on
                // every true emission.
                viewModel.onEvent(FullScreenEvent.OnSkipDialogShown)
            }
        }
    }

    /**
     * Returning true consumes the back key so the default handling never runs, and the same event
     * the dispatcher callback sends goes to the view model.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Block native back button
            KeyEvent.KEYCODE_BACK -> {
                viewModel.onEvent(FullScreenEvent.OnBackPressed)
                true
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onPause() {
        super.onPause()

        // If Activity is in background onPause() will be called the same way as if it finishes
        if (!this.isFinishing) {
            viewModel.onEvent(FullScreenEvent.OnBackground)
        }
    }

    override fun onResume() {
        super.onResume()
        // OnForeground is sent on every resume, including the first after creation, so it is not
        // always paired with an earlier OnBackground.
        viewModel.onEvent(FullScreenEvent.OnForeground)
    }
}
