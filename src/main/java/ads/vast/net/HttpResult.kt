/*
 * Carries a response's status code and its body text, when one was read.
 */
package ads.vast.net

class HttpResult(
    val body: String?,
    @Suppress("MemberVisibilityCanBePrivate", "unused")
    val responseCode: Int,
)
