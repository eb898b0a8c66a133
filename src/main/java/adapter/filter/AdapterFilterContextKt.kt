package adapter.filter

/**
 * Helper function to build an [AdapterFilterContext] object using a lambda expression
 */
fun adapterFilterContext(
    block: AdapterFilterContextBuilder.() -> Unit
): AdapterFilterContext {
    // Runs the block on a fresh builder, then builds. Fields not set in the block keep the builder
    // defaults.
    return AdapterFilterContextBuilder().also(block).build()
}
