package telemetry.delivery

/**
 * Builds full event URLs. Pure functions with no dependencies.
 */
object UrlBuilder {

    fun buildUrl(baseUrl: String, path: String, isChildDirected: Boolean?): String {
        val trimmedBaseUrl = baseUrl.trimEnd('/')
        var url = "$trimmedBaseUrl$path"
        if (isChildDirected != null) {
            url += "?cD=$isChildDirected"
        }
        return url
    }
}
