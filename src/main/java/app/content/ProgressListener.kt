package app.content

// Callback for tracking transfer progress.
interface ProgressListener {
    /**
     * @param bytesSentTotal number of bytes sent or received so far
     * @param contentLength total expected bytes (null if unknown)
     */
    suspend fun onProgress(
        bytesSentTotal: Long,
        contentLength: Long?,
    )
}
