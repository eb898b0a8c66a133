/*
 * Receives the outcome of a creative load: success, or failure with a reason.
 */
package app.rtb.creative

import ads.errors.AdLoadErrorReason

interface CreativeLoadCallback {
    fun onLoaded()
    fun onLoadFailed(reason: AdLoadErrorReason, message: String?)
}
