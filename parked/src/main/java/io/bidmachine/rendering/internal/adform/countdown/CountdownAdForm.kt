/*
 * Shows a CountdownView as an ad form, starting it or restarting it with a parsed duration,
 * pausing and resuming it with the host, and forwarding its finish to the event callback. Closing
 * notifies the listener, then destroys the form.
 */
package io.bidmachine.rendering.internal.adform.countdown

import android.content.Context
import android.view.View
import io.bidmachine.rendering.Repository
import io.bidmachine.rendering.internal.adform.AdForm
import io.bidmachine.rendering.internal.adform.AdFormListener
import io.bidmachine.rendering.internal.detector.brokencreative.BrokenCreativeDetector
import io.bidmachine.rendering.internal.event.EventCallback
import io.bidmachine.rendering.internal.view.CountdownView
import io.bidmachine.rendering.internal.Logger
import io.bidmachine.rendering.model.AdElementParams
import io.bidmachine.util.toLongOrDefault

class CountdownAdForm(
        context: Context,
        assetsHolder: Any,
        repository: Repository,
        adElementParams: AdElementParams,
        adFormListener: AdFormListener,
        eventCallback: EventCallback,
        brokenCreativeDetector: BrokenCreativeDetector?)
    : AdForm(context, assetsHolder, repository, adElementParams, adFormListener, eventCallback, brokenCreativeDetector) {

    private val countdownView = CountdownView(context)

    init {
        countdownView.setListener(FinishListener())
    }


    override fun getView(): View {
        return countdownView
    }

    override fun startCountdown() {
        countdownView.start()
    }

    override fun onPause() {
        super.onPause()
        // The base pause runs before the playing state is cleared, while on resume the state is
        // set before the base resume, so the two orders mirror each other.
        updatePlayingState(false)
    }

    override fun onResume() {
        updatePlayingState(true)
        super.onResume()
    }

    override fun onClose() {
        // The listener is told of the close before destroy runs.
        getAdFormListener().onAdFormClosed(this)
        destroy()
    }

    override fun setPlaying(playing: Boolean) {
        if (playing) {
            countdownView.resume()
        } else {
            countdownView.pause()
        }
    }

    override fun startWithDuration(s: String?) {
        val millis = s.toLongOrDefault()
        // A duration that yields null is logged and ignored, which leaves the current countdown
        // untouched.
        if (millis == null) {
            Logger.log("Can't obtain time to start ($s)")
            return
        }
        // The duration is set first so that restart counts down from the new value.
        countdownView.setDurationMs(millis)
        countdownView.restart()
    }


    // Forwards the end of the countdown to the event callback
    private inner class FinishListener : CountdownView.CountdownListener {

        override fun onCountdownFinished() {
            getEventCallback().onCountdownFinished()
        }
    }

}
