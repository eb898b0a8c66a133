package ads.mediation

/**
 * List of supported AdTypes.
 */
enum class AdType(private val id: String) {
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    /**
     * Type names need not match constant names: REWARDED is "video" and NATIVE is "ixbenia".
     */
    REWARDED("video"),
    NATIVE("ixbenia"),
    MREC("mrec"),
    SPLASH("splashscreen"),
    HOT_SPLASH("hot_splashscreen"),
    GAME_WALL_GRID("ixbenia_grid");

    val typeName get() = id
    fun isAnyOf(vararg adTypes: AdType) = adTypes.any { it == this }

    companion object {
        /**
         * First type whose name equals [id], or null.
         */
        fun fromTypeName(id: String) = entries.firstOrNull { it.typeName == id }
    }
}
