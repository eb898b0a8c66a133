package ads.format

/**
 * Enumeration for all supported ad sizes/types.
 */
enum class AdFormat2 {
    /**
     * Constant order defines ordinal() and values() order.
     */
    STANDARD_BANNER,
    INTERSTITIAL;
}
