/*
 * Receives the outcome of a creative download: either the body text or an error message.
 */
package app.rtb.notification

interface CreativeFetchCallback {
    fun onSuccess(responseBody: String)

    fun onError(errorMessage: String)
}
