package imageload

import app.viewrequest.ViewFailure
import app.viewrequest.ViewResult
import app.viewrequest.ViewSuccess

/**
 * An [Action] which attempts to set the result of [ViewResult] to the [ImageTarget]
 * based on whether it is a success or a failure.
 */
internal class DrawableResultAction(
    private val target: ImageTarget,
    private val result: ViewResult) : Action {

    override fun execute() {
        val imageResult = result
        // A ViewResult that is neither ViewSuccess nor ViewFailure is ignored, so execute does
        // nothing for it.
        if (imageResult is ViewSuccess) {
            target.onStart2(imageResult.drawable)
        } else if (imageResult is ViewFailure) {
            target.onSuccess(imageResult.drawable)
        }
    }

    /** A [DrawableResultAction.DrawableActionFactory] that creates [DrawableResultAction]s. */
    class DrawableActionFactory : Action.ActionFactory {
        override fun create(target: ImageTarget, result: ViewResult): Action {
            return DrawableResultAction(target, result)
        }

        /**
         * The factory holds no state, so all instances are interchangeable: equality is by type
         * and hashCode is constant for the class.
         */
        override fun equals(other: Any?): Boolean {
            return other is DrawableActionFactory
        }

        override fun hashCode(): Int {
            return DrawableActionFactory::class.java.hashCode()
        }
    }
}
