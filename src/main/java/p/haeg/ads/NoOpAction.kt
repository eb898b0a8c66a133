package p.haeg.ads

/**
 * A no-operation function that satisfies the () -> Unit signature.
 * Used as a default action that does nothing when invoked.
 */
internal object NoOpAction : () -> Unit {
    private fun noOp() {}
    /**
     * Lets post share postInternal, which always runs a callback.
     */
    override fun invoke() = noOp()
}
