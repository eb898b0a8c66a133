/*
 * Per-network factory whose createAd builds an AdAdapter; also reports name, version and
 * readiness.
 */
package adapters

interface AdNetwork {
    fun createAd(placements: Map<String, String>, payload: Map<String, Any>, isIba: Boolean, serverUrl: String?): AdAdapter
    fun getNetworkName(): String
    fun getVersion(): String
    fun isReady(): Boolean
}
