package network.baseurl

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Stores the ordered list of base URLs for API requests.
 * Accepted URLs are stored in https://host format (no trailing slash, no path, no query).
 */
internal object BaseUrlStore {

    private var urls: List<String> = emptyList()

    /**
     * Validates and stores the base URLs. Invalid entries are excluded.
     * - Must be a valid HTTPS URL
     * - Must have a host
     * Accepted entries are reduced to their scheme and host.
     */
    fun setUrls(urls: List<String>): SetUrlsResult {
        val accepted = mutableListOf<String>()
        val rejected = mutableListOf<String>()

        for (urlString in urls) {
            // Trimmed before parsing, but rejected entries are reported in their original form.
            val trimmed = urlString.trim()
            val httpUrl = trimmed.toHttpUrlOrNull()
            if (httpUrl == null) {
                rejected.add(urlString)
                continue
            }
            // Enforce: https scheme only
            if (httpUrl.scheme != "https") {
                rejected.add(urlString)
                continue
            }
            // Must have a host
            if (httpUrl.host.isBlank()) {
                rejected.add(urlString)
                continue
            }
            // Construct back without trailing slash: "https://host"
            accepted.add("${httpUrl.scheme}://${httpUrl.host}")
        }

        // Replaces the previous list outright. If every entry is rejected, the store becomes
        // empty.
        this.urls = accepted
        return SetUrlsResult(accepted = accepted, rejected = rejected)
    }

    fun getUrls(): List<String> = urls

    data class SetUrlsResult(
        val accepted: List<String>,
        val rejected: List<String>,
    )
}
