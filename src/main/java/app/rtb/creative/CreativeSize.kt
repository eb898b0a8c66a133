/*
 * Immutable width-and-height pair, compared by value as a data class.
 */
package app.rtb.creative

data class CreativeSize(
    val width: Int,
    val height: Int
)
