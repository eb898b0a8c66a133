package touch

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Touch listener that reports a finished touch (the finger lifted) as a click.
 */
abstract class ClickDetectingTouchListener : View.OnTouchListener {
    abstract fun onClick()

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) onClick()
        return true
    }
}
