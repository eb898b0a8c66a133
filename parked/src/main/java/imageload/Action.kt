package imageload

import app.viewrequest.ViewResult

/**
 * This has a single abstract method, so an Action can be written as a Kotlin lambda.
 */
fun interface Action {
    /**
     * Executes the action; performing work, setting values, callbacks, etc.
     */
    fun execute()

    interface ActionFactory {
        /**
         * Create an [Action] for the given [target] and [result].
         *
         * @param target          the target to be loaded.
         * @param result          the Result to process.
         */
        fun create(target: ImageTarget, result: ViewResult): Action

        companion object {
            /**
             * JvmField exposes this to Java callers as a static field rather than through a
             * getter.
             */
            @JvmField
            val DEFAULT_FACTORY: ActionFactory = DrawableResultAction.DrawableActionFactory()
        }
    }
}
