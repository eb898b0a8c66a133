package utils

import android.content.Context
import androidx.appcompat.app.AlertDialog

object DialogUtils {
    /**
     * Asks whether to skip the ad. Dismissing the dialog any other way counts as continuing.
     */
    fun showSkipDialog(context: Context, onSkipAd: () -> Unit, onContinueAd: () -> Unit): AlertDialog =
        AlertDialog.Builder(context)
            .setMessage("Skip this ad?")
            .setPositiveButton("Skip") { _, _ -> onSkipAd() }
            .setNegativeButton("Continue") { _, _ -> onContinueAd() }
            .setOnCancelListener { onContinueAd() }
            .show()
}
