/*
 * Time helpers; the truncated one keeps only the last 10,000,000 milliseconds.
 */
package ad.selection

fun getTruncatedTimeMillis() = currentTimeMillis()
    .rem(10_000_000L)

fun getCurrentTimeMillis() = currentTimeMillis()

private fun currentTimeMillis() = System.currentTimeMillis()
