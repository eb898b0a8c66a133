/*
 * Wraps a view result in a LoadRequest holding the target's current drawable, the result's
 * drawable and scale, the request id and the cached flag, then passes it to the target by result
 * kind.
 */
package imageload

import app.viewrequest.ViewFailure
import app.viewrequest.ViewResult
import app.viewrequest.ViewSuccess
import drawable.LoadRequest

internal class LoadDispatcher(
    private val target: ImageTarget,
    private val result: ViewResult,
    val requestId: Int,
    private val cached: Boolean,
) : Action {

    val isCached: Boolean
        get() = cached

    override fun execute() {
        val imageResult = result

        // The fifth argument is false only for a ViewSuccess whose placeholder is cached; any
        // other result passes true.
        val loadRequest = LoadRequest(
            target.drawable,
            imageResult.drawable,
            imageResult.request.scale,
            requestId,
            imageResult !is ViewSuccess || !imageResult.isPlaceholderCached,
            cached
        )

        if (imageResult is ViewSuccess) {
            target.onStart2(loadRequest)
        } else if (imageResult is ViewFailure) {
            target.onSuccess(loadRequest)
        }
    }
}
