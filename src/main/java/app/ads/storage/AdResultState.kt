/*
 * Ad result lifecycle states, each with a fixed priority exposed by getPriority.
 */
package app.ads.storage

enum class AdResultState(private val priority: Int) {

    READY(10),

    DISPLAYED(20),

    ENDING(30),

    COMPLETED(2),

    EXPIRED(1);

    fun getPriority() = priority
}
