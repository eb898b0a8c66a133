/*
 * Holds a network id together with its banner and video API code sets, and compares them by value.
 */
package ads.mediation

class CreativeApi {
    /**
     * All three properties are lateinit with private setters, so equals, hashCode and toString
     * throw if called before the properties are assigned.
     */
    lateinit var networkId: String
        private set
    lateinit var bannerApi: Set<Int>
        private set
    lateinit var videoApi: Set<Int>
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CreativeApi) return false

        if (networkId != other.networkId) return false
        // The sets compare by content, so their order does not matter.
        if (bannerApi != other.bannerApi) return false
        if (videoApi != other.videoApi) return false

        return true
    }

    override fun hashCode(): Int {
        var result = networkId.hashCode()
        result = 31 * result + bannerApi.hashCode()
        result = 31 * result + videoApi.hashCode()
        return result
    }

    override fun toString(): String {
        return "CreativeApi(networkId=$networkId, bannerApi=$bannerApi, videoApi=$videoApi)"
    }
}
