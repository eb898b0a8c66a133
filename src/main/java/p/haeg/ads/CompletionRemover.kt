package p.haeg.ads

import kotlinx.coroutines.Job

/**
 * Handles completion of [job] by removing it from the provided [list].
 */
internal class CompletionRemover(
    private val list: MutableList<Job>,
    private val job: Job
) : (Throwable?) -> Unit {

    /**
     * Removes the [job] from the [list] upon completion.
     *
     * @param cause The reason for completion (if any).
     */
    private fun onCompletion(cause: Throwable?) {
        // The cause is ignored: the job is removed whether it completed, failed or was cancelled.
        list.remove(job)
    }

    /**
     * Invokes [onCompletion] when the job completes.
     */
    override fun invoke(cause: Throwable?) = onCompletion(cause)
}
