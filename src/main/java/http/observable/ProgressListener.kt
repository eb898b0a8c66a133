/*
 * A suspending callback that receives the running byte total and a length that may be null.
 */
package http.observable

internal interface ProgressListener {

  suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?)
}
